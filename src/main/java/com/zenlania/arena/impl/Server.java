package com.zenlania.arena.impl;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.ConfigurationManager;
import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataMessage;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.DataRepository;
import eu.arena_fp7._1.GetModuleMessage;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ModuleMessage;
import eu.arena_fp7._1.ModuleType;
import eu.arena_fp7._1.ObjectFactory;
import eu.arena_fp7._1.RegisterResultMessage;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.ThreatHandler;
import eu.arena_fp7._1.TimeSteppedModule;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.zeromq.ZMQ;

/***
 * Basic ARENA server implementation.
 * <p>
 * A logical switch/server for the ARENA communication infrastructure. The listed
 * modules announce themselves to the server, and then all messages get routed
 * through the server until the modules
 * are unregistered. Only modules, that have registered themselves to the
 * ARENA IP server are available for the communication.
 * 
 */
public class Server implements Runnable {

	/**	Identifier for the server for all incoming messages */
	private static final String SERVERNAME_IN = "ARENA IP Server Input";
	/**	Identifier for the server for all outgoing messages */
	private static final String SERVERNAME_OUT = "ARENA IP Server Publisher";
	
	/** Port to receive requests on */
	public static final String REQUEST_PORT = "5598";
	/** Port for publishing unicast packets */
	public static final String PUBLISH_PORT  = "5599";
	/** Port for publishing multicast packets */
	public static final String PUBLISH_PORT_MULTICAST = "5597";
	
	/** Multicast IP address */	
	public static final String MULTICAST_IPN = "239.192.1.1";		// Multicast address

	/** Input URL for this server. */
	private String _inputURL = "tcp://*:" + REQUEST_PORT;
	/** Output URL for multicast packets.*/
	public static final String MULTICAST_PUB = "pgm://" + MULTICAST_IPN + ":"	
			+ PUBLISH_PORT_MULTICAST;				// IP and port
	/** Unicast URL for all publishing messages*/
	private static final String UNICAST_PUB = "tcp://*:" + PUBLISH_PORT;
	/** OutputURL for this server. 
	 * Defaults to the unicast address.
	 */
	private String _outputURL = UNICAST_PUB;
	/** ACKNOLEDGE message for for all received */
	private String _ACK;
	
	// Sorted sets for the different modules.
	private ModuleComparator moduleComparator = new ModuleComparator(); 
	/** All registered modules */
	private SortedSet<Module> _modules = new TreeSet<Module>(moduleComparator);
	/** All registered data consumers */
	private SortedSet<DataConsumer> _consumers = new TreeSet<DataConsumer>(moduleComparator);
	/** All registered data producers */
	private SortedSet<DataProducer> _producers = new TreeSet<DataProducer>(moduleComparator);
	/** All registered threat handlers */
	private SortedSet<ThreatHandler> _threatHandlers = new TreeSet<ThreatHandler>(moduleComparator);
	/** All registered configuration managers */
	private SortedSet<ConfigurationManager> _managers = new TreeSet<ConfigurationManager>(moduleComparator);
	/** All registered data repositories */
	private SortedSet<DataRepository> _repositories = new TreeSet<DataRepository>(moduleComparator);
	/** All registered sensor managers */
	private SortedSet<SensorManager> _sensorManagers = new TreeSet<SensorManager>(moduleComparator);
	/** All registered time stepped modules*/
	private SortedSet<TimeSteppedModule> _timeSteppedModules = new TreeSet<TimeSteppedModule>(moduleComparator);
	
	
	/** Small test if the current thread has admin rights to open a
	 *  privilleged socket.
	 * @return Returns <code>true</code>, if an admin permission was detected.
	 */
	private boolean hasAdminRights(){
	    boolean has = true;
	    try {
	      java.net.Socket s = new java.net.Socket();
	      s.bind(new java.net.InetSocketAddress(998));
	      s.close();
	    } catch (Exception e) {
	      has = false;
	      System.err.println("Not run as admin, muticast disabled.");
	    }
	    return has;
	  }
	

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// ZMQ Socket to talk to clients
		ZMQ.Context context = ZMQ.context(1);

		ZMQ.Socket input = context.socket(ZMQ.REP); // REPLY - REQUEST pattern				
		ZMQ.Socket publisher = context.socket(ZMQ.PUB); // PUBLISH - SUBSCRIBE
													// pattern

		ZMQ.Socket publisherMulticast = context.socket(ZMQ.PUB); // PUBLISH - SUBSCRIBE
		
		
		ObjectFactory factory = new ObjectFactory();
		/* Configuration of JAXB */
		JAXBContext jaxbContext;
		Marshaller marshaller;
		Unmarshaller unmarshaller;
		try {
			jaxbContext = JAXBContext
					.newInstance("eu.arena_fp7._1:org.uncertml._2");
			marshaller = jaxbContext.createMarshaller();		
			unmarshaller = jaxbContext.createUnmarshaller();
			
			
			Message msg = factory.createMessage();
			msg.setMessageType(Command.ACKNOWLEDGE);
			msg.setSourceid(SERVERNAME_IN);
			StringWriter sw = new StringWriter();
			JAXBElement<?> toMarshall = new JAXBElement<Object>(new QName("http://www.arena-fp7.eu/1.0",
				    msg.getClass().getSimpleName()), (Class)msg.getClass(), msg);
			marshaller.marshal(toMarshall, sw);	
			_ACK = sw.toString();		 
		} catch (JAXBException e1) {			
			e1.printStackTrace();
			return;
		}		

		// parser for incoming messages, without DTDs and external entities
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		
		input.setIdentity(SERVERNAME_IN.getBytes());
		input.setSendTimeOut(2000);
		input.bind(_inputURL);		

		publisher.setHWM(10);
		publisher.setSwap(2000000);
		publisher.setIdentity(SERVERNAME_OUT.getBytes());
		publisher.bind(_outputURL);
		
		boolean admin = hasAdminRights();
		if (admin){		
			publisherMulticast.setHWM(10);
			publisherMulticast.setSwap(2000000);
			publisherMulticast.setIdentity(SERVERNAME_OUT.getBytes());
			publisherMulticast.bind(MULTICAST_PUB); // IP	
		}

		// loop for accepting all Messages that are sent to the server
		boolean cont = true;

		while (cont) {
			String msg = input.recvStr(); // serializedMessage	(no 0 is sent) 

			if (msg == null)	continue;
			
			Object jaxbElement = null;
			Object msgObject = null;

			try {
				/* unmarshalling: from xml to java */
				StringReader reader = new StringReader(msg);
				jaxbElement = unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(reader));
			} catch (JAXBException | XMLStreamException e) {
				e.printStackTrace();
			}

			// unpack the message
			if (jaxbElement == null) {
				// an unreadable request is acknowledged too, so the REP socket can receive again
				input.send(_ACK);
				continue;
			}
			
			if (jaxbElement instanceof JAXBElement<?>) {
				msgObject = ((JAXBElement<?>) jaxbElement).getValue();
			}						
			
			if (msgObject instanceof Message) {
				if (msgObject instanceof ModuleMessage) {

					String errString = "";
					ModuleMessage moduleMessage = (ModuleMessage) msgObject;
					switch (moduleMessage.getMessageType()) {
					case REGISTER:
						for (Module module : moduleMessage.getDataSet())
							errString += registerModule(module);
						break;
					case UNREGISTER:
						for (Module module : moduleMessage.getDataSet())
							errString += unregisterModule(module);
						break;
					default:
						errString += "Protocol error, REGISTER or UNREGISTER command expected for ModuleMessage.";
						break;
					}
					
					RegisterResultMessage result = factory
							.createRegisterResultMessage();
					result.setErrorMessage(errString);
					result.setMessageType(Command.ACKNOWLEDGE);
					result.setAnswerdRequest(moduleMessage.getMessageNumber());
					result.setResult(errString.isEmpty());
					JAXBElement<RegisterResultMessage> je = factory
							.createRegisterResultMessage(result);
					StringWriter writer = new StringWriter();
					try {
						marshaller.marshal(je, writer);
						input.send(writer.toString());
					} catch (JAXBException e) {
						e.printStackTrace();
					}

					// now, also publish/forward the original message to all
					// modules (main functionality of server)

					publisher.send(msg);				
					if (admin)
						publisherMulticast.send(msg);

				} else if (msgObject instanceof DataMessage) {
					// other message coming from a module -> publish it 
					// and acknowledge it
			
					publisher.send(msg);				
					if (admin)
						publisherMulticast.send(msg);
					
					input.send(_ACK);								
				} else if (msgObject instanceof GetModuleMessage) {
					// get the module message of the module as detailed in
					// the GetModuleMessage
					GetModuleMessage getModuleMessage = (GetModuleMessage)msgObject;					
					ModuleMessage response=getModules(factory,getModuleMessage.getFilteredModuleTypes());
					response.setMessageNumber(getModuleMessage.getMessageNumber());					
		
					JAXBElement<ModuleMessage> jaxToSend = factory.createModuleMessage(response);					
					
					StringWriter sw = new StringWriter();
					try {																	
						marshaller.marshal(jaxToSend, sw);
						
					} catch (JAXBException e) {
						e.printStackTrace();
					}
										
					input.send(sw.toString());
					
				} else {
					publisher.send(msg);
					if(admin)
					  publisherMulticast.send(msg);
					input.send(_ACK);
				}
			}else{
				// send the ACK message for everything that is not a Message
				input.send(_ACK);		
			}
		}

	}
	
	/**
	 * Unregisters a module from the internal list of registered modules, even if the module was not successfully 
	 * registered in the first place.<p> This method is thread safe.
	 * @param module The module to be unregistered.
	 * @return Returns an error string, if unregistering was not successful.
	 */
	private String unregisterModule(Module module){		
		boolean ok = false;
		synchronized (_modules) {
			ok |= _modules.remove(module);					
		}		
		// try to remove from all modulesets
		synchronized (_producers) {
			ok |= _producers.remove(module);			
		}
		synchronized (_consumers) {
			ok |= _consumers.remove(module);					
		}
		synchronized (_managers) {
			ok |= _managers.remove(module);			
		}		
		synchronized (_repositories) {
			ok |= _repositories.remove(module);			
		}
		synchronized (_threatHandlers) {
			ok |= _threatHandlers.remove(module);			
		}
		
		synchronized (_sensorManagers) {
			ok |= _sensorManagers.remove(module);			
		}
		synchronized (_timeSteppedModules) {
			ok |= _timeSteppedModules.remove(module);			
		}
				
		if (!ok){
			return "Module " + module.getId() + "already unregistered. ";
		}
		return "";
	}
	
	/**
	 * Registers a module and places it into the appropriate structures.
	 * <p>
	 * This method is thread safe.
	 * 
	 * @param msgObject The Module (the real implementation) to be registered.
	 * @return Returns an error string describing the problem, if no success.
	 */
	private String registerModule(Module msgObject){
		boolean ok = true;
		// put module into modules
		
		if (msgObject == null)
			return "Null module not allowed";
		
		synchronized (_modules) {
			_modules.add(msgObject);		
		}		

		if (msgObject instanceof DataProducer) {
			DataProducer producer = (DataProducer) msgObject;
			synchronized (_producers) {	
				
				ok = _producers.add(producer);
				if (!ok){
					_producers.remove(producer);
					_producers.add(producer);
				}
			}			
		
		} else {
			if (msgObject instanceof DataConsumer) {
				DataConsumer consumer = (DataConsumer) msgObject;
				synchronized (_consumers) {
					ok = _consumers.add(consumer);
					if (!ok){
						_consumers.remove(consumer);
						_consumers.add(consumer);
					}
				}
			}else
				if (msgObject instanceof ConfigurationManager) {
					ConfigurationManager manager = (ConfigurationManager) msgObject;
					synchronized (_managers) {	
						ok = _managers.add(manager);
						if (!ok){
							_managers.remove(manager);
							_managers.add(manager);
						}
					}
				}else
					if (msgObject instanceof DataRepository) {
						DataRepository repository = (DataRepository) msgObject;
						synchronized (_repositories) {
							ok = _repositories.add(repository);
							if (!ok){
								_repositories.remove(repository);
								_repositories.add(repository);
							}
						}						
					}else
						if (msgObject instanceof ThreatHandler) {
							ThreatHandler handler = (ThreatHandler) msgObject;
							synchronized (_threatHandlers) {
								ok = _threatHandlers.add(handler);
								if (!ok){
									_threatHandlers.remove(handler);
									_threatHandlers.add(handler);
								}
							}							
						}else
							if (msgObject instanceof SensorManager) {
								SensorManager sensor = (SensorManager) msgObject;
								synchronized (_sensorManagers) {
									ok = _sensorManagers.add(sensor);
									if (!ok){
										_sensorManagers.remove(sensor);
										_sensorManagers.add(sensor);
									}
								}
								
							}else
			if (msgObject instanceof TimeSteppedModule) {
							TimeSteppedModule module = (TimeSteppedModule) msgObject;
							synchronized (_timeSteppedModules) {
								ok = _timeSteppedModules.add(module);
								if (!ok){
									_timeSteppedModules.remove(module);
									_timeSteppedModules.add(module);
								}
							}
			}			
		} // else chain ends here
		if (!ok)
			return "Module " + msgObject.getId() + "already registered. ";
		return "";
	}

	
	private ModuleMessage getModules(ObjectFactory factory,List<ModuleType> types) {
		ModuleMessage answer = factory.createModuleMessage();
		answer.setMessageType(Command.REGISTER);
		answer.setSourceid(SERVERNAME_IN);
		
		if (types.isEmpty()) {
			List<ModuleType> allTypes = java.util.Arrays
					.asList(ModuleType.values());
			types.addAll(allTypes);
		}

		List<Module> returnedList = answer.getDataSet();

		for (ModuleType type : types) {
			switch (type) {
			case DATA_CONSUMER:
				returnedList.addAll(_consumers);
				break;
			case DATA_PRODUCER:
				returnedList.addAll(_producers);
				break;
			case DATA_REPOSITORY:
				returnedList.addAll(_repositories);
				break;
			case THREAT_HANDLER:
				returnedList.addAll(_threatHandlers);
				break;
			case CONFIGURATION_MANAGER:
				returnedList.addAll(_managers);
				break;			
			case SENSOR_MANAGER: 
				returnedList.addAll(_sensorManagers);
				break;
			case TIME_STEPPED:
				returnedList.addAll(_timeSteppedModules);
				break;			
			}
		}

		return answer;
	}
	

	public static void main(final String[] args) {
		
		Server server = new Server();
		Thread t = new Thread(server);
		t.start();
		
	}
	
	private class ModuleComparator implements Comparator<Module>{				

		public int compare(final Module left, final Module right) {
			if (left.getId() == null){
				if (right.getId() != null){
					return 1;
				}
				else{
					return 0;
				}
			}
			else{
				if (right.getId() == null){
					return -1;
				}
			}
			
			// equal or greater or smaller
			return left.getId().compareTo(right.getId());
		}		
		
	}
}
