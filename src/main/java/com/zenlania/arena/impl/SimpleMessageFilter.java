package com.zenlania.arena.impl;

import com.zenlania.arena.MessageFilterInterface;

import eu.arena_fp7._1.AbstractDataFusionType;

import java.util.HashSet;
import java.util.Set;

/**
 * A very simple implementation of a <code>MessageFilterInterface</code>. 
 * <p>
 * This filter allows to accept/discard messages depending on their source-ID and/or their class. <br>
 * Only messages of an added class are accepted.
 */
public class SimpleMessageFilter implements MessageFilterInterface{

	/**
	 * If this boolean is <code>true</code> we will accept messages of ANY source.
	 * However, all arrived messages are filtered according to their java class.
	 */
	private boolean _acceptAnySource=false;
	
    /**
     * The currently accepted sources.
     */
	private Set<String> _acceptedSources = new HashSet<String>();

	/**
	 * The currently accepted java-classes of messages.
	 */
    private Set<Class<? extends AbstractDataFusionType>> _acceptedClasses = new HashSet<Class<? extends AbstractDataFusionType>>();
    
    /**
     * Initializes the filter according to the first argument. 
     * If <code>acceptAnySource</code> is <code>true</code>
     * messages of all sources are passed on to the class filter.
     * @param acceptAnySource The <code>boolean</code> argument, that decides if any source is accepted.
     * 
     */
    public SimpleMessageFilter(final boolean acceptAnySource) {
		_acceptAnySource=acceptAnySource;
	}
    
  
    /**
     * Adds a source name to the list of sources, if not present already.
     * @param source The source to accept. 
     */
    public void addSource(final String source){
    	if (source == null) return;
    	synchronized (_acceptedSources) {
			_acceptedSources.add(source);
		}    	
    }
    
    /**
     * Removes a source to be accepted.
     * @param source The source to remove.
     */
    public void removeSource(final String source){
    	synchronized (_acceptedSources) {
    		_acceptedSources.remove(source);
		}    
    }
    
    /**
     * Adds a new class to accept on.
     * @param acceptedClass The class to accept. 
     */
    public void addClass(final Class<? extends AbstractDataFusionType> acceptedClass){
    	if (acceptedClass == null) return;
    	synchronized (_acceptedClasses) {
    		_acceptedClasses.add(acceptedClass);
		}    	
    }
    
    /**
     * Removes a class from the list of processed classes.
     * @param acceptedClass The class to remove. 
     */
    public void removeClass(final Class<? extends AbstractDataFusionType> acceptedClass){
    	if (acceptedClass == null) return;
    	synchronized (_acceptedClasses) {
    		_acceptedClasses.remove(acceptedClass);
		}
    }
    
    /**
     * Checks if a message should be passed to the interested listeners.
     * @param message The message to check.
     * 
     * @return Returns <code>true</code>, if the message conforms to the 
     * settings applied to this Filter. 
     */
	public boolean accept(final AbstractDataFusionType message) {
		boolean accepted = false;
		
		if (!_acceptAnySource){
			String msgSource = message.getDataSourceId();
	
			synchronized (_acceptedSources) {
				for (String source : _acceptedSources){
					if (source.equals(msgSource)){
						accepted = true;
						break;
					}
				} 
			}		
		}else{
			accepted = true;
		}
		
		if (!accepted) return accepted;
		accepted = false;
		
		// Filter class
		synchronized (_acceptedClasses) {
			for (Class<? extends AbstractDataFusionType> acceptedClass : _acceptedClasses){
				if (acceptedClass.isAssignableFrom(message.getClass())){
					accepted = true;
					break;
				}
			}
		}
		
		return accepted;
	}
}
