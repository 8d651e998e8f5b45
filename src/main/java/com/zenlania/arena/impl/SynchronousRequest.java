package com.zenlania.arena.impl;

import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.ObjectFactory;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/** A synchronous (blocking) request-reply communication algorithm
 * for modules.
 * <p>
 * All requests sent via this method are sent to the ARENA IP server, and the answer of the
 * server is returned.
 * <p>
 * Be very carefull with this request format, because it is very easy to look for deadlock situations. Also note, that
 * this request-reply format has a default timeout of one second.<p>
 * 
 * 
 */
public class SynchronousRequest {
	
	/** ArenaIPServer IP address */
	private String _serverIP = "127.0.0.1";
	/** Receiver IP address */
	private String _clientIP = "127.0.0.1";
	/** Port of ArenaIPServer */
	private String _serverPort = "";
	
	/** Local timeout for grabbing message */
	private int TIMEOUT = 1000;
	
	/** The object factory for creating new java objects*/
	private ObjectFactory factory = new ObjectFactory();
	
	/**
	 * The empty constructor of this class, which sets the addresses to localhost and
	 * leaves the server port empty.
	 */
	public SynchronousRequest(){}
	
	/**
	 * The main constructor of this class, which sets all local variables to the given arguments.
	 * @param serverIP The server IP-address of the ARENA IP Server.
	 * @param clientIP The client address for this synchronous message.
	 * @param serverPort Port of ArenaIPServer
	 */
	public SynchronousRequest(String serverIP, String clientIP, String serverPort){
		_serverIP=serverIP;
		_clientIP=clientIP;
		_serverPort=serverPort;		
	}
	
	/**
	 * Sends a request as an instance of Message to the Arena ipserver (our Message).
	 * <p>
	 * Note, that messages are synchronized, but NOT with any incoming messages (To grasp the
	 * first incoming message as the answer to the only outstanding message in this thread).
	 * 
	 * @param message The message to send.
	 * @return Returns null or a received message. 
	 */
	public Message send(Message message){
				
		Message returned=null;
		
		// ZMQ Socket to talk to clients
		ZMQ.Context context = ZMQ.context(1);

		ZMQ.Socket server = context.socket(ZMQ.REQ); // REQUEST pattern		
		server.setLinger(300);

		server.setReceiveTimeOut(TIMEOUT);
		server.setSendTimeOut(TIMEOUT);
		
		String serverURL = "tcp://" + _serverIP + ":"+ _serverPort;		
		System.err.println("Connecting to "+serverURL);
		
		try{
		server.connect(serverURL);
		}
		catch(ZMQException e){
			System.err.println("Error in connection to "+serverURL);
			e.printStackTrace();
			server.close();
			context.term();
			return null;
		}
		

		// setting up the marshalling of java to xml
		JAXBContext jaxbContext = null;
		Marshaller marshaller;
		Unmarshaller unmarshaller = null;
		
		try{
			try {
				jaxbContext = JAXBContext
						.newInstance("eu.arena_fp7._1:org.uncertml._2");
				marshaller = jaxbContext.createMarshaller();		
				unmarshaller = jaxbContext.createUnmarshaller();
				
			} catch (JAXBException e1) {			
				e1.printStackTrace();
				return null;
			}	
			
			synchronized (message) {
				
				// Create the appropriate subclass 					
				String msg = null;
				try {
					StringWriter sw = new StringWriter();
					JAXBElement<?> toMarshall = new JAXBElement<Object>(new QName("http://www.arena-fp7.eu/1.0",
						    message.getClass().getSimpleName()), (Class)message.getClass(), message);
					marshaller.marshal(toMarshall, sw);	
					
					msg = sw.toString();
				} catch (JAXBException e) {
					e.printStackTrace();
				}
				
				if (msg != null){
					boolean success = server.send(msg);								
					if (!success)
						return null;
					
					
					// it is important to have instance of a message here
					String  ack = server.recvStr();
					
					if (ack == null)
						return null;

					String toPrint = ack;
					if (toPrint.length()>255)
						toPrint = toPrint.subSequence(0, 250)+"...";
					
					System.out.println(	"Received ACK = " + toPrint);						
					// we have a response, without 0!	
					try {
						
						long stime = System.currentTimeMillis();

						// parser for the answer, without DTDs and external entities
						XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
						xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
						xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
						
						JAXBElement<?> je = ((JAXBElement<?>) unmarshaller
								.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(ack))));		
						
						System.out.println("Unmarshalling took "+(System.currentTimeMillis()-stime)+"ms");
						
						Object o = je.getValue();
						if (o instanceof Message)
						{
							returned = (Message)o;
						}
					} catch (JAXBException | XMLStreamException e) {			
						e.printStackTrace();
					}
				}

				message.notifyAll();	
			}
	
		}
		finally{
			server.close();
			context.term();
		}
		
		return returned;
	}
}
