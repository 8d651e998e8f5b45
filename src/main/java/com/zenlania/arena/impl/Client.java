package com.zenlania.arena.impl;

import com.zenlania.arena.ConfigurationManagerInterface;
import com.zenlania.arena.DataConsumerInterface;
import com.zenlania.arena.DataProducerInterface;
import com.zenlania.arena.DataRepositoryInterface;
import com.zenlania.arena.MessageFilterInterface;
import com.zenlania.arena.ModuleInterface;
import com.zenlania.arena.SensorManagerInterface;
import com.zenlania.arena.ThreatHandlerInterface;
import com.zenlania.arena.TimeSteppedModuleInterface;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataMessage;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.DataRepository;
import eu.arena_fp7._1.GetModuleMessage;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ModuleMessage;
import eu.arena_fp7._1.ObjectFactory;
import eu.arena_fp7._1.RegisterResultMessage;
import eu.arena_fp7._1.ResultMessage;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.Threat;
import eu.arena_fp7._1.TimeSteppedModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.zeromq.ZMQ;

/**
 * Integration platform client, this is the central class for the integration platform
 * 
 * Default constructor will set server and client IP to what is specified in arena.properties file.
 * To set otherwise, use {@link Client#Client(String, String, String)} constructor
 * 
 * Modules can be registered (connected to the central data store)
 * with {@link #registerModuleAsDataProvider(DataProducerInterface)}
 * and {@link #registerModuleAsDataConsumer(DataConsumerInterface, MessageFilterInterface)}.
 * Consumers can specify a {@link MessageFilterInterface}
 * to avoid receiving any unwanted message.
 * Modules must always be unregistered in order to cleanAll internal data used for the registration.
 *
 */
public class Client implements Runnable {
	private static final Long STOP_NB = Long.valueOf(-666);
	private volatile boolean _stop = false;	
	private static int TIMEOUT = 1000;
	private static String SERVERIP_KEY = "SERVERIP";
	private static String CLIENTIP_KEY = "CLIENTIP";
	private LinkedBlockingQueue<Message> _inqueue = new LinkedBlockingQueue<Message>();
	
	private String _serverIP = "127.0.0.1";
	/**
	 * This is initialised from the literal default before the properties file is read, so setting
	 * SERVERIP alone leaves the client IP at 127.0.0.1.
	 */
	String _clientIP = _serverIP; // Client IP for network connections
	private String _clientPort = "";
	private Thread _requestsThread;
	private Thread _subscribeThread;
	/**
	 * Numbering starts at 1 because 0 is reserved to mean "unnumbered" in run().
	 */
	private long _msgNumber = 1;
	private Object _msgNumberLock = new Object();
	
	 private ArrayList<ModuleInterface> _modules = new ArrayList<ModuleInterface>(); 
	 private Map<String, ClientInternalServer> _serverThreads = new HashMap<String, ClientInternalServer>(); 
	 private ArrayList<DataConsumerInterface> _consumers = new ArrayList<DataConsumerInterface>(); 
	 private ArrayList<DataProducerInterface> _producers = new ArrayList<DataProducerInterface>(); 
	 private ArrayList<DataRepositoryInterface> _repositories = new ArrayList<DataRepositoryInterface>(); 
	 private ArrayList<ThreatHandlerInterface> _threatHandlers = new ArrayList<ThreatHandlerInterface>(); 
	 private ArrayList<SensorManagerInterface> _sensorManagers = new ArrayList<SensorManagerInterface>(); 
	 private ArrayList<ConfigurationManagerInterface> _managers = new ArrayList<ConfigurationManagerInterface>(); 
	 private ArrayList<TimeSteppedModuleInterface> _timeSteppedModules = new ArrayList<TimeSteppedModuleInterface>(); 

	 private ObjectFactory factory = new ObjectFactory(); 
	 private Map<String, DataProducerProxy> _dataProducersProxies = new HashMap<String, DataProducerProxy>();
	 private Map<String, DataRepositoryProxy> _dataRepositoryProxies = new HashMap<String, DataRepositoryProxy>();
	 private Map<String, SensorManagerProxy> _sensorManagerProxies = new HashMap<String, SensorManagerProxy>();
	 private Map<String, ModuleProxy> _moduleProxies = new HashMap<String, ModuleProxy>();
	 private Map<String, TimeSteppedModuleProxy> _timeSteppedModuleProxies = new HashMap<String, TimeSteppedModuleProxy>();
	 private Map<String, MessageFilterInterface> _messageFilters = new HashMap<String, MessageFilterInterface>();
	 private Properties _properties = new Properties();
	 
	 static Random random = new Random();
	
	
	/**
	 * Default constructor, server and client ip will
	 * be set based on what is in the arena.properties file.
	 */
	public Client() {
		try (FileInputStream in = new FileInputStream("arena.properties")) {
			_properties.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (_properties.containsKey(SERVERIP_KEY)) {
			_serverIP = _properties.getProperty(SERVERIP_KEY);
		}
		if (_properties.containsKey(CLIENTIP_KEY)) {
			_clientIP = _properties.getProperty(CLIENTIP_KEY);
		}
		
	}
	
	
	/**
	 * Explicit server and client parameters constructor.
	 * 
	 * @param serverIP - IP for central server, can be set to "localhost" all is on same computer
	 * @param clientIP - local computer IP as seen by others (external IP or local IP, not localhost)
	 * @param clientPort - client port sent when unregistering modules
	 */
	public Client(String serverIP, String clientIP, String clientPort) {
		// This constructor never reads arena.properties.
		_serverIP = serverIP;
		_clientIP = clientIP;
		_clientPort = clientPort;
	}
	
	/**
	 * Helper method, will return the list of currently registered modules
	 * 
	 * @return list of modules currently registered to the server
	 */
	public List<Module> getModuleList(String requesterModuleId) {
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
        GetModuleMessage getModuleMessage = factory.createGetModuleMessage();
        getModuleMessage.setMessageNumber(getUniqueMessageId());
        getModuleMessage.setMessageType(Command.GET_REGISTERED_MODULES);
        // A null requester is replaced by a fixed placeholder source ID.
        getModuleMessage.setSourceid(requesterModuleId==null?"Integration platform for unknown module":requesterModuleId);
        Message response = request.send(getModuleMessage);
        if (response instanceof ModuleMessage) {
        	return ((ModuleMessage)response).getDataSet();
        } else if (response instanceof ResultMessage) {
        	System.err.println ("Client.getModuleList got error : " + ((ResultMessage)response).getErrorMessage());
        } else {
        	System.err.println ("Client.getModuleList got bad answer");
        }
		// Null means an error answer or an answer of an unexpected type. The cause is only
		// printed.
		return null;
	}
	
	/**
	 * Requests the list of currently registered modules from the server
	 * 
	 * @param server - ZeroMQ socket for data exchange with server
	 * @param jaxbContext -	JAXB XML library context
	 * @param marshaller -	JAXB XML library marshaller
	 * @return module list answer, or null if the answer could not be read
	 */
	private ModuleMessage getModuleListMessage(ZMQ.Socket server, JAXBContext jaxbContext, Marshaller marshaller) {
		// Null is returned on any JAXB failure or unexpected answer.
		ModuleMessage moduleList = null; // Server answer
        GetModuleMessage getModuleMessage = factory.createGetModuleMessage();
        getModuleMessage.setMessageNumber(getUniqueMessageId());
        getModuleMessage.setMessageType(Command.GET_REGISTERED_MODULES);
        getModuleMessage.setSourceid("Integration Platform " + _clientIP + ":" + _clientPort);
        JAXBElement<GetModuleMessage> jaxToSend = factory.createGetModuleMessage(getModuleMessage); 

        StringWriter sw = new StringWriter();
        try {
			// Marshalling and unmarshaller creation both happen before the send. A failure there
			// leaves the REQ socket unused and still ready to send.
			marshaller.marshal(jaxToSend, sw);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

			server.send(sw.toString());
			String ack = server.recvStr(); // Waiting for synchronous ACK
			
			Object unmarshalled = unmarshaller.unmarshal(new StringReader(ack));
			if (unmarshalled instanceof JAXBElement) {
		        JAXBElement<?> gotJax = (JAXBElement<?>) unmarshalled;
		        Object msgObject = gotJax.getValue();
		        if (msgObject instanceof ModuleMessage) {
		        	moduleList = (ModuleMessage) msgObject;
		        } else {
		        	System.err.println("Error in modules list initialization, wrong answer returned.");
		        }
			} else {
	        	System.err.println("Error in modules list initialization - not a JAXBElement !");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
        return moduleList;
	}

	/**
	 * Fills the local proxy maps with modules registered before this client connected. Later
	 * changes arrive through the subscriber thread.
	 */
	private void initModuleLists(ZMQ.Socket server, JAXBContext jaxbContext, Marshaller marshaller) {
		ModuleMessage moduleList = getModuleListMessage(server, jaxbContext, marshaller);
		if (moduleList != null) {
			// Proxies are created only if the answer's message type is REGISTER. Any other type
			// reaches the protocol error branch in receiveModule.
			receiveModule(moduleList.getSourceid(), moduleList);
		} else {
        	System.err.println("Error in modules list initialization, wrong answer returned.");
		}
	}
	
	/*
	 * Connects to central server and prepares client data structures to send and receive data
	 */
	@Override
	public void run() {
		ZMQ.Context context = ZMQ.context(1);
		// A REQ socket must strictly alternate send and receive. Every send on it, including the
		// module list request made before the loop, is followed by a blocking recvStr before the
		// next send.
		ZMQ.Socket server = context.socket(ZMQ.REQ);
		// Port 5598 is the request/reply port, and published messages arrive on 5599.
		String serverURL = "tcp://" + _serverIP + ":" + Server.REQUEST_PORT;
		server.connect(serverURL);
		
        JAXBContext jaxbContext;
        Marshaller marshaller;
		try {
			// The context covers both the arena and uncertml packages, so data payloads from
			// either can be marshalled.
			jaxbContext = JAXBContext.newInstance("eu.arena_fp7._1:org.uncertml._2");
			marshaller = jaxbContext.createMarshaller();
		} catch (JAXBException e1) {
			e1.printStackTrace();
			server.close();
			context.term();
			return;
		}
		
		// Filling in modulesLists        
        initModuleLists(server, jaxbContext, marshaller);
		
		
        String msg = null;
		try {
			while (true) {
	        	Message inqueueMessage = _inqueue.take();
	        	// The message's monitor is held while it is numbered and marshalled, so code
	        	// locking the same message cannot change it mid-send.
	        	synchronized (inqueueMessage) {
					// Identity check: only the stop message created in stop() ends the loop
					if (inqueueMessage.getMessageNumber() == STOP_NB && inqueueMessage.getMessageType() == Command.STOP_SENSOR_RECORD) {
						return;
					}
					
					// Zero and null both count as "not numbered yet". Messages queued by publish()
					// are therefore numbered here, in the order they leave the queue.
					if (inqueueMessage.getMessageNumber() == null || inqueueMessage.getMessageNumber() == 0) {
						inqueueMessage.setMessageNumber(getUniqueMessageId());
					}

					msg = null;
					try {
						StringWriter sw = new StringWriter();
						
						@SuppressWarnings({ "unchecked", "rawtypes" })
						JAXBElement<Message> toMarshall = new JAXBElement(new QName("http://www.arena-fp7.eu/1.0", inqueueMessage.getClass().getSimpleName()), inqueueMessage.getClass(), inqueueMessage); 
								
						marshaller.marshal(toMarshall,sw);		
						msg = sw.toString();
					} catch (JAXBException e) {
						e.printStackTrace();
					}
					// When marshalling fails, nothing is sent and the message is dropped. This
					// keeps the REQ socket in the send state for the next message.
					if (msg != null) {
						server.send(msg);
				        String ack = server.recvStr ();
						System.out.println("Received ACK = " + ack);
				        //TODO:handle synchronous ACK behaviors
					}
				}
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return;
		} finally {
			server.close();
			context.term();
		}
	}
	
	/**
	 * Retrieves a unique message number for this client
	 * 
	 * @return unique message number to use
	 */
	long getUniqueMessageId () {
		// This is shared by the request thread and by callers building requests, hence the lock.
		long id;
		synchronized (_msgNumberLock) {
			id = _msgNumber++;
		}
		return id; 
	}
	
	/**
	 * Publishes data to other modules
	 * 
	 * @param moduleId - Module ID that declares data (for browsing in the repository)
	 * @param data - Data to publish
	 */
	public void publish(String moduleId, AbstractDataFusionType data) {
		publish(moduleId, data, Command.UPDATE_DATA);
	}
	
	/**
	 * Publishes data with a specific command type
	 * 
	 * @param moduleId - Module ID that declares data (for browsing in the repository)
	 * @param o - Data to publish
	 * @param command - Command type associated
	 */
	public void publish(String moduleId, AbstractDataFusionType o, Command command) {
		DataMessage messageToPublish = factory.createDataMessage();
		messageToPublish.setMessageType(command);
		messageToPublish.setSourceid(moduleId);
		messageToPublish.getDataSet().add(o);
		// The queue is unbounded, so offer never rejects and this returns at once. The actual send
		// happens later on the request thread, and messages keep piling up until connectToServer()
		// has been called.
		_inqueue.offer(messageToPublish);
	}

	/**
	 * Connects to central server
	 */
	public void connectToServer() {
		// Only the request thread is checked. A stopped request thread with a live subscriber
		// would still allow a second subscriber to start.
		if (_requestsThread != null && _requestsThread.isAlive()) {
			throw new IllegalStateException("Already connected to server");
		}
		_subscribeThread = new Thread(new SubscriberThread(this));
		_subscribeThread.start();
		
		_requestsThread = new Thread(this);
		_requestsThread.start();
	}
	
	/**
	 * Register ModuleInterface only (no specific interface, ex a sensor module). For proxies and events.
	 * @param module module to register
	 * @return result message for registration, or null if a module with this name is already registered
	 */
	public RegisterResultMessage registerModule(ModuleInterface module) {
		int port = -1;
		synchronized (_modules) {
			// Registration is keyed by module name, and a second module with the same name gets
			// null without any server call.
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			if (server != null) {
				return null;
			}
			server = new ClientInternalServer(module.getModuleName(), this);
			server.setModule(module);
			Thread thread = new Thread(server);
			// The thread is started while this client holds the server's monitor. The server
			// thread cannot notify on that object until wait() releases it, so the notification
			// cannot be lost, and getPort() is read only after the wake-up.
			synchronized (server) {
				thread.start();
				
				try {
					server.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// A module becomes known here only after its internal server has reported back. The
			// typed register methods below look it up by name and throw if this step was skipped.
			_serverThreads.put(module.getModuleName(), server);
			_modules.add(module);
			port = server.getPort();
		}
		
		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createModule();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}

	/**
	 * Register DataConsumerInterface (data consumption)
	 * @param module module to register
	 * @param filter message filter
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsDataConsumer(DataConsumerInterface module, MessageFilterInterface filter) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			// registerModule must have succeeded for this name first. The consumer role reuses
			// that module's internal server and port.
			if (server == null) {
				throw new IllegalStateException("Module " + module.getModuleName() + " not registered as module.");
			}
			port = server.getPort();
			server.setDataConsumer(module);
		}
		synchronized (_consumers) {
			_consumers.add(module);
			// A null filter means the consumer receives every data object.
			_messageFilters.put(module.getModuleName(), filter);
		}
		
		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createDataConsumer();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}

	/**
	 * Register DataProducerInterface (data creation)
	 * @param module module to register
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsDataProvider(DataProducerInterface module) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			if (server == null) {
				throw new IllegalStateException("Module " + module.getModuleName() + " not registered as module.");
			}
			port = server.getPort();
			server.setDataProducer(module);
		}
		synchronized (_producers) {
			_producers.add(module);
		}
		
		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createDataProducer();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Register ThreatHandlerInterface (handling of Threats)
	 * @param module module to register
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsThreatHandler(ThreatHandlerInterface module) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			if (server == null) {
				throw new IllegalStateException("Module " + module.getModuleName() + " not registered as module.");
			}
			port = server.getPort();
			server.setThreatHandler(module);
		}
		synchronized (_threatHandlers) {
			_threatHandlers.add(module);
		}

		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createThreatHandler();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Register DataRepositoryInterface (storage of data)
	 * @param module module to register
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsRepository(DataRepositoryInterface module) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			if (server == null) {
				throw new IllegalStateException("Module " + module.getModuleName() + " not registered as module.");
			}
			port = server.getPort();
			server.setDataRepository(module);
		}
		synchronized (_repositories) {
			_repositories.add(module);
		}

		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createDataRepository();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Register SensorManagerInterface (allows listing and control of network-connected sensors)
	 * @param module module to register
	 * @param imagePort - Port to stream back images
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsSensorManager(SensorManagerInterface module, long imagePort) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			if (server == null) {
				throw new IllegalStateException("Module " + module.getModuleName() + " not registered as module.");
			}
			port = server.getPort();
			server.setSensorManager(module);
		}
		synchronized (_sensorManagers) {
			_sensorManagers.add(module);
		}

		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		SensorManager moduleObject = factory.createSensorManager();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		moduleObject.setImagePort(imagePort + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}


	/**
	 * Register TimeSteppedModuleInterface (advancing simulations through time)
	 * @param module module to register
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsTimeStepped(TimeSteppedModuleInterface module) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(module.getModuleName());
			if (server == null) {
				throw new IllegalStateException("Module " + module.getModuleName() + " not registered as module.");
			}
			port = server.getPort();
			server.setTimeSteppedModule(module);
		}
		synchronized (_timeSteppedModules) {
			_timeSteppedModules.add(module);
		}

		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createTimeSteppedModule();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Register ConfigurationManagerInterface (configuration and control of a network of modules)
	 * @param manager module to register
	 * @return result message for registration
	 */
	public RegisterResultMessage registerModuleAsManager(ConfigurationManagerInterface manager) {
		int port = -1;
		synchronized (_modules) {
			ClientInternalServer server = _serverThreads.get(manager.getModuleName());
			if (server == null) {
				throw new IllegalStateException("Module " + manager.getModuleName() + " not registered as module.");
			}
			// Managers keep no reference on the internal server. Only its port is reused.
			port = server.getPort();
		}
		
		// The proxy lock is taken while holding _managers. Each new manager is told about
		// producers that registered before it joined, so it does not depend only on later
		// broadcasts.
		synchronized (_managers) {
			_managers.add(manager);
			synchronized (_dataProducersProxies) {
				for (DataProducerProxy proxy : _dataProducersProxies.values()) {
					manager.onDataProducerRegistered(proxy.getProducerIdentification());
				}
			}
		}

		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.REGISTER);
		
		Module moduleObject = factory.createConfigurationManager();
		moduleObject.setId(manager.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(port + "");
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Forces a module to unregister (to be used when some modules have been killed without unregistering)
	 * 
	 * @param moduleName - Module ID to remove, WARNING, two modules with the same name will definitely cause problems.
	 * @return result message for registration
	 */
	public RegisterResultMessage forceUnregister(String moduleName) {
		// This sends a plain Module. Per receiveModule, a plain Module tells every receiving
		// client to drop all proxies for that ID. This client's own lists and internal servers are
		// left untouched.
		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.UNREGISTER);
		
		Module moduleObject = factory.createModule();
		moduleObject.setId(moduleName);
		moduleObject.setNetworkAdress(_clientIP);
		moduleObject.setNetworkPort(_clientPort);
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Unregisters a module, stops its internal server and removes it from the local lists
	 * @param module module to unregister
	 * @return result message for unregistration
	 */
	public RegisterResultMessage unregisterModule(ModuleInterface module) {
		synchronized (_managers) {
			_managers.remove(module);
			// The internal server is stopped before the module is dropped from the lists. The
			// server thread map is changed under _modules, as in registerModule.
			synchronized (_modules) {
				ClientInternalServer server = _serverThreads.get(module.getModuleName());
				if (server!= null) {
					server.stop();
					_serverThreads.remove(module.getModuleName());
				}
			}
		}
		synchronized (_modules) {
			_modules.remove(module);
		}
		synchronized (_repositories) {
			_repositories.remove(module);
		}
		synchronized (_threatHandlers) {
			_threatHandlers.remove(module);
		}
		synchronized (_producers) {
			_producers.remove(module);
		}
		synchronized (_consumers) {
			_consumers.remove(module);
			_messageFilters.remove(module.getModuleName());
		}
		
		ModuleMessage message = factory.createModuleMessage();
		message.setMessageType(Command.UNREGISTER);
		
		Module moduleObject = factory.createModule();
		moduleObject.setId(module.getModuleName());
		moduleObject.setNetworkAdress(_clientIP);
		// The client-level port is sent rather than the module's internal server port. With the
		// default constructor this is an empty string.
		moduleObject.setNetworkPort(_clientPort);
		
		message.getDataSet().add(moduleObject);
		
		SynchronousRequest request = new SynchronousRequest(_serverIP, _clientIP, Server.REQUEST_PORT);
		return (RegisterResultMessage) request.send(message);
	}
	
	/**
	 * Method to receive data objects
	 * @param sourceId - ID of the module that published the data
	 * @param data - Data object to receive
	 */
	private void receiveObject(String sourceId, AbstractDataFusionType data) {
		// Consumer callbacks run on the subscriber thread while _consumers is locked, so
		// registering or unregistering a consumer waits until dispatch finishes.
		synchronized (_consumers) {
			for (DataConsumerInterface consumer : _consumers) {
				MessageFilterInterface filter = _messageFilters.get(consumer.getModuleName());
				if (filter != null && !filter.accept (data)) {
					continue;
				}
				consumer.onDataChanged(data.getClass(), sourceId, data);
			}			
		}
		// Threat handlers get every Threat without filtering, and only after all consumers have
		// been called.
		if (data instanceof Threat) {
			synchronized (_threatHandlers) {
				for (ThreatHandlerInterface handler : _threatHandlers) {
					handler.onThreatDetected((Threat)data);
				}
			}
		}
	}

	/**
	 * Method to receive register and unregister modules messages
	 * @param message - Received message
	 */
	private void receiveModule(String sourceId, ModuleMessage message) {
		for (Module module : message.getDataSet()) {

			// Entries without an ID are skipped only for the proxy maps. The manager notifications
			// below still loop over them.
			if (module.getId() == null) {
				continue;
			}
			ModuleProxy proxy = null;
			switch (message.getMessageType()) {
			case REGISTER:
				// The type checks run in this order and the first match wins. Consumers only get a
				// plain ModuleProxy and are never added to a typed map.
				if (module instanceof DataConsumer) {
					proxy = new ModuleProxy(this, module); // Cannot control (no network connection)
					synchronized (_moduleProxies) {
						_moduleProxies.put(module.getId(), proxy);
					}
				} else if (module instanceof DataProducer) {
					proxy = new DataProducerProxy(this, (DataProducer)module);
					synchronized (_dataProducersProxies) {
						_dataProducersProxies.put(module.getId(), (DataProducerProxy)proxy);
					}
					synchronized (_moduleProxies) {
						_moduleProxies.put(module.getId(), proxy);
					}
				} else if (module instanceof DataRepository) {
					proxy = new DataRepositoryProxy(this, (DataRepository)module);
					synchronized (_dataRepositoryProxies) {
						_dataRepositoryProxies.put(module.getId(), (DataRepositoryProxy)proxy);
					}
					synchronized (_moduleProxies) {
						_moduleProxies.put(module.getId(), proxy);
					}
				} else if (module instanceof SensorManager) {
					proxy = new SensorManagerProxy(this, (SensorManager)module);
					synchronized (_sensorManagerProxies) {
						_sensorManagerProxies.put(module.getId(), (SensorManagerProxy)proxy);
					}
					synchronized (_moduleProxies) {
						_moduleProxies.put(module.getId(), proxy);
					}
				} else if (module instanceof TimeSteppedModule) {
					proxy = new TimeSteppedModuleProxy(this, (TimeSteppedModule)module);
					synchronized (_timeSteppedModuleProxies) {
						_timeSteppedModuleProxies.put(module.getId(), (TimeSteppedModuleProxy)proxy);
					}
					synchronized (_moduleProxies) {
						_moduleProxies.put(module.getId(), proxy);
					}
				} else {
					proxy = new ModuleProxy(this, module); // Cannot control (no network connection)
					synchronized (_moduleProxies) {
						_moduleProxies.put(module.getId(), proxy);
					}
				}
				break;
			case UNREGISTER:
				// The exact class is tested, not instanceof, so only an untyped Module clears
				// every map. Typed entries only clear their own map and leave the _moduleProxies
				// entry in place.
				if (module.getClass().equals(Module.class)) {
					// Without any network specification, means everything must be unregistered
					synchronized (_moduleProxies) {
						_moduleProxies.remove(module.getId());
					}					
					synchronized (_dataProducersProxies) {
						_dataProducersProxies.remove(module.getId());
					}					
					synchronized (_dataRepositoryProxies) {
						_dataRepositoryProxies.remove(module.getId());
					}					
					synchronized (_sensorManagerProxies) {
						_sensorManagerProxies.remove(module.getId());
					}					
					synchronized (_timeSteppedModuleProxies) {
						_timeSteppedModuleProxies.remove(module.getId());
					}
					continue; // no need to get to next lines
				}
				// Unregistering a consumer removes nothing, because consumers only have an entry
				// in _moduleProxies.
				if (module instanceof DataConsumer) 
					continue;
				else {
					if (module instanceof DataProducer) {
						synchronized (_dataProducersProxies) {
							_dataProducersProxies.remove(module.getId());
						}
						continue;
					} else if (module instanceof SensorManager) {
						synchronized (_sensorManagerProxies) {
							_sensorManagerProxies.remove(module.getId());
						}
						continue;
					} else if (module instanceof DataRepository) {
						synchronized (_dataRepositoryProxies) {
							_dataRepositoryProxies.remove(module.getId());
						}
						continue;
					} else if (module instanceof TimeSteppedModule) {
						synchronized (_timeSteppedModuleProxies) {
							_timeSteppedModuleProxies.remove(module.getId());
						}
					} 
				}
				break;
			default:
				System.err.println("Error in protocol - module message should be either REGISTER or UNREGISTER");
				break;
			}
		}
		
		// Managers are notified after all proxy maps have been updated, so a callback can already
		// look up the new proxies. Repositories and plain modules registering produce no manager
		// callback.
		synchronized (_managers) {
			for (ConfigurationManagerInterface manager : _managers) {
				for (Module module : message.getDataSet()) {
					switch (message.getMessageType()) {
					case REGISTER:
						if (module instanceof DataConsumer) { 
							manager.onConsumerRegistered((DataConsumer) module);
						} else if (module instanceof DataProducer) {
							manager.onDataProducerRegistered((DataProducer) module);
						} else if (module instanceof SensorManager) {
							manager.onSensorManagerRegistered((SensorManager) module);
						} else if (module instanceof TimeSteppedModule) {
							manager.onTimeSteppedModuleRegistered((TimeSteppedModule)module);
						}
						break;
					case UNREGISTER:
						// Here too an exact Module class means a full unregister, checked before
						// the typed cases.
						if (module.getClass().equals(Module.class)) {
							// Without any network specification, means everything must be unregistered
							manager.onModuleUnregistered(module);
						} else if (module instanceof DataConsumer) { 
							manager.onConsumerUnregistered((DataConsumer) module);
						} else if (module instanceof DataProducer) {
							manager.onDataProducerUnregistered((DataProducer) module);
						} else if (module instanceof SensorManager) {
							manager.onSensorManagerUnregistered((SensorManager) module);
						} else if (module instanceof TimeSteppedModule) {
							manager.onTimeSteppedModuleUnregistered((TimeSteppedModule)module);
						}
						break;
					default:
						System.err.println("Error in protocol - module message should be either REGISTER or UNREGISTER");
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Looks up a registered data producer
	 * @param producerId - ID of the data producer
	 * @return proxy for the data producer, or null if unknown
	 */
	public DataProducerProxy getProducerProxy(String producerId) {
		DataProducerProxy ret;
		synchronized (_dataProducersProxies) {
			ret = _dataProducersProxies.get(producerId);
		}
		return ret;
	}
	
	/**
	 * Looks up a registered sensor manager
	 * @param sensorManagerid - ID of the sensor manager
	 * @return proxy for the sensor manager, or null if unknown
	 */
	public SensorManagerProxy getSensorManagerProxy(String sensorManagerid) {
		SensorManagerProxy ret;
		synchronized (_sensorManagerProxies) {
			ret = _sensorManagerProxies.get(sensorManagerid);
		}
		return ret;
	}

	/**
	 * Creates a test sensor manager proxy based on a local directory
	 * @param dirName - directory to read from
	 * @return test proxy, or null if the directory cannot be read
	 */
	public SensorManagerProxy getTestSensorManagerProxy (String dirName) {
		File directory = new File(dirName);
		// Null is returned instead of throwing when the path is missing, is not a directory, or
		// cannot be read.
		if (!directory.exists() || !directory.isDirectory() || !directory.canRead()) {
			return null;
		}
		return new TestSensorManagerProxy(this, directory);
	}
	

	/**
	 * @param proxyId - ID of the repository, or null for any repository
	 * @return repository proxy, or null if none is known
	 */
	public DataRepositoryProxy getDataRepositoryProxy (String proxyId) {
		synchronized (_dataRepositoryProxies) {
			int size = _dataRepositoryProxies.size();
			// No known repository gives null, for a random pick as well as for a named one.
			if (size == 0) {
				return null;
			}
			if (proxyId == null) {
				// Choose one repository at random
				int index = random.nextInt() % _dataRepositoryProxies.size();
				if (index < 0) {
					index = -index;
				}
				// HashMap iteration order is unspecified, so the index picks an arbitrary
				// repository rather than a stable one.
				return (DataRepositoryProxy)_dataRepositoryProxies.values().toArray()[index];
			}
			return _dataRepositoryProxies.get(proxyId);
		}
	}
	
	/**
	 * @return names of the known repositories
	 */
	public List<String> getRepositoriesNames () {
		List<String> names = new ArrayList<String>();
		synchronized (_dataRepositoryProxies) {
			// The names are copied, so the returned list does not change as repositories register
			// or leave.
			names.addAll(_dataRepositoryProxies.keySet());
		}
		return names;
	}
		
	
	/**
	 * @param moduleId - ID of the module
	 * @return proxy for the module, or null if unknown
	 */
	public ModuleProxy getModuleProxy(String moduleId) {
		ModuleProxy ret;
		synchronized (_moduleProxies) {
			ret = _moduleProxies.get(moduleId);
		}
		return ret;
	}


	/**
	 * @param moduleId - ID of the time stepped module
	 * @return proxy for the time stepped module, or null if unknown
	 */
	public TimeSteppedModuleProxy getTimeSteppedModuleProxy(String moduleId) {
		TimeSteppedModuleProxy proxy;
		synchronized (_timeSteppedModuleProxies) {
			proxy = _timeSteppedModuleProxies.get(moduleId);
		}
		return proxy;
	}
	
	/**
	 * Unregisters all modules and stops all threads
	 */
	public void stop() {
		_stop = true;
		
		// The module list is copied first because unregisterModule locks and modifies _modules for
		// each module.
		ArrayList<ModuleInterface> toUnregister = new ArrayList<ModuleInterface>();
		synchronized (_modules) {
			toUnregister.addAll(_modules);
		}
		for (ModuleInterface moduleToUnregister : toUnregister) {
			// Each unregistration is a synchronous server request, so stop() blocks until all of
			// them are answered.
			unregisterModule(moduleToUnregister);
		}
		
		// The stop message goes to the back of the queue, so messages already queued are sent
		// before the request thread exits.
		Message stop = factory.createMessage();
		stop.setMessageNumber(STOP_NB);
		stop.setMessageType(Command.STOP_SENSOR_RECORD);
		_inqueue.offer(stop);
		// The subscriber ends either when it sees the interrupt at the top of its loop, or when a
		// receive returns null after _stop is set.
		_subscribeThread.interrupt();
	}

	/**
	 * Thread in charge of receiving publications on the central server
	 *
	 */
	private static class SubscriberThread implements Runnable {
		Client _client;

		/**
		 * 
		 * @param client - Client to dispatch received data to.
		 */
		public SubscriberThread(Client client) {
			_client = client;
		}
		
		/**
		 *
		 * After a publication has been received from the server, dispatches it to the right network-connected modules
		 */
		@Override
		public void run() {
			ZMQ.Context context = ZMQ.context(1);
			ZMQ.Socket server = context.socket(ZMQ.SUB);
			String serverURL = "tcp://" + _client._serverIP + ":" + Server.PUBLISH_PORT;
			// An empty prefix subscribes to every published message.
			server.subscribe("".getBytes());
			server.connect(serverURL);
			
			try {
		        Unmarshaller unmarshaller;
				try {
					JAXBContext jaxbContext = JAXBContext.newInstance("eu.arena_fp7._1:org.uncertml._2");
			        unmarshaller = jaxbContext.createUnmarshaller();
				} catch (JAXBException e1) {
					e1.printStackTrace();
					return;
				}

				String msg;
				// Thread.interrupted() also clears the interrupt flag.
				while (!Thread.interrupted()) {
					msg = server.recvStr();
					// A null receive without _stop is treated as transient, and the loop keeps
					// listening.
					if (msg == null && _client._stop) {
						return;
					} else if (msg == null){
						continue;
					}
					Object msgObject;
					try {
						msgObject = unmarshaller.unmarshal(new StringReader(msg));
						if (msgObject instanceof JAXBElement) {
							@SuppressWarnings("unchecked")
							JAXBElement<Object> jax = (JAXBElement<Object>) msgObject;
							// Both wrapped and bare unmarshalled values are accepted.
							msgObject = jax.getValue();
						}
						if (msgObject instanceof DataMessage) {
							// Each object in a data message is dispatched separately, and all
							// share the message's source ID.
							for (AbstractDataFusionType object : ((DataMessage)msgObject).getDataSet()) {
								_client.receiveObject(((DataMessage)msgObject).getSourceid(), object);
							}
						} else if (msgObject instanceof ModuleMessage) {
							_client.receiveModule(((ModuleMessage)msgObject).getSourceid(), (ModuleMessage)msgObject);
						} else {
							System.err.println("Unrecognized message " + msg);
						}
					} catch (JAXBException e) {
						e.printStackTrace();
					}	
				}
			} finally {
				// The socket and its context are released on every exit path, including the JAXB setup failure.
				server.close();
				context.term();
			}
		}
	}
}
