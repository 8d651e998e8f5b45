/*
 * Stand-in for the UncertML 2.0 JAXB package, which no registry serves. The platform names this
 * package in its JAXB context path beside its own messages; no line calls any of its members, so
 * this is an empty registry.
 */
package org.uncertml._2;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
