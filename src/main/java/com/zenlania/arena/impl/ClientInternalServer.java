/*
 * Answers request/reply messages for one module over a ZeroMQ REP socket bound to a random port on
 * all interfaces. run binds the socket, then publishes the port under this object's monitor with
 * notifyAll. It then loops: it receives an XML string, unmarshals it with JAXB, dispatches on the
 * message class or command to whichever role handler has been set, and marshals one reply. A null
 * handler means the module lacks that role, and the request gets a failed acknowledgement. stop
 * ends the loop at the next receive timeout, after which the socket and context are closed.
 */
package com.zenlania.arena.impl;

import com.zenlania.arena.DataConsumerInterface;
import com.zenlania.arena.DataProducerInterface;
import com.zenlania.arena.DataRepositoryInterface;
import com.zenlania.arena.ModuleInterface;
import com.zenlania.arena.SensorManagerInterface;
import com.zenlania.arena.ThreatHandlerInterface;
import com.zenlania.arena.TimeSteppedModuleInterface;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.Configuration;
import eu.arena_fp7._1.ConfigurationMessage;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.ConfigurationResultMessage;
import eu.arena_fp7._1.DataConfigurationMessage;
import eu.arena_fp7._1.DataMessage;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.GetDataMessage;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.ModuleMessage;
import eu.arena_fp7._1.ObjectFactory;
import eu.arena_fp7._1.ProcessUpToMessage;
import eu.arena_fp7._1.ResultMessage;
import eu.arena_fp7._1.SensorMessage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.zeromq.ZMQ;

class ClientInternalServer implements Runnable {
	/**
	 * Sentinel held by _port until run has bound the socket; getPort also returns it when the JAXB
	 * context could not be built.
	 */
	public static int PORT_NO_SET = -1;
	/**
	 * Receive timeout in milliseconds; it bounds how long a stop() call waits before the loop
	 * notices it.
	 */
	private int TIMEOUT = 1000;
	private final String moduleName;
	private Client _client;
	private int _port = PORT_NO_SET;
	/**
	 * Volatile because stop() writes it from another thread while run's loop reads it.
	 */
	private volatile boolean _cont = true;
	/**
	 * Wildcard address: bindToRandomPort listens on every interface and picks a free port.
	 */
	private static String InputURL="tcp://*";
	
	
	/**
	 * moduleName becomes the sourceid of the replies built here, except the producer list.
	 */
	public ClientInternalServer(String moduleName, Client client) {
		this.moduleName = moduleName;
		_client = client;
	}
	/**
	 * Role handlers, each null until its setter is called; run checks the relevant one for each
	 * request and answers with a failed acknowledgement when it is null.
	 */
	private ModuleInterface _module;
	private DataConsumerInterface _dataConsumer;
	private DataProducerInterface _dataProducer;
	private DataRepositoryInterface _dataRepository;
	private ThreatHandlerInterface _threatHandler;
	private SensorManagerInterface _sensorManager;
	private TimeSteppedModuleInterface _timeSteppedModule;
	
	public ModuleInterface getModule() {
		return _module;
	}

	public void setModule(ModuleInterface module) {
		this._module = module;
	}
	
	public DataConsumerInterface getDataConsumer() {
		return _dataConsumer;
	}
	public void setDataConsumer(DataConsumerInterface dataConsumer) {
		this._dataConsumer = dataConsumer;
	}
	public DataProducerInterface getDataProducer() {
		return _dataProducer;
	}
	public void setDataProducer(DataProducerInterface dataProducer) {
		this._dataProducer = dataProducer;
	}
	public DataRepositoryInterface getDataRepository() {
		return _dataRepository;
	}
	public void setDataRepository(DataRepositoryInterface dataRepository) {
		this._dataRepository = dataRepository;
	}
	public ThreatHandlerInterface getThreatHandler() {
		return _threatHandler;
	}
	public void setThreatHandler(ThreatHandlerInterface threatHandler) {
		this._threatHandler = threatHandler;
	}
	public SensorManagerInterface getSensorManager() {
		return _sensorManager;
	}
	public void setSensorManager(SensorManagerInterface sensorManager) {
		this._sensorManager = sensorManager;
	}
	public TimeSteppedModuleInterface getTimeSteppedModule() {
		return _timeSteppedModule;
	}
	public void setTimeSteppedModule(TimeSteppedModuleInterface m) {
		_timeSteppedModule = m;
	}

	/**
	 * Returns PORT_NO_SET until run has bound the socket. A caller can wait on this object's
	 * monitor, since run assigns the port and calls notifyAll inside synchronized(this).
	 */
	public int getPort() {
		return _port;
	}
	
	@Override
	public void run() {
        // Context with one I/O thread; it is terminated when run returns.
        ZMQ.Context context = ZMQ.context(1);
        
        // REP sockets must alternate receive and send, so every received request has to be
        // answered before the next receive can succeed.
        ZMQ.Socket input = context.socket(ZMQ.REP);
        input.setReceiveTimeOut(TIMEOUT); // wait up to one second
        
        final ObjectFactory factory = new ObjectFactory();
        //JAXB conversion things
        Marshaller marshaller;
        Unmarshaller unmarshaller;
		try {
			JAXBContext jaxbContext;
			// The context covers the message package and the uncertml package, separated by a
			// colon, so types from both can be marshalled and unmarshalled.
			jaxbContext = JAXBContext.newInstance("eu.arena_fp7._1:org.uncertml._2");
	        marshaller = jaxbContext.createMarshaller();
	        unmarshaller = jaxbContext.createUnmarshaller();
		} catch (JAXBException e1) {
			e1.printStackTrace();
			input.close();
			context.term();
			return;
		}
		// incoming requests are parsed without DTDs or external entities
		XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // Set before the port is published, so a stop() made once registration returns is kept.
        this._cont = true;
        synchronized (this) {
	        this._port = input.bindToRandomPort(InputURL);
	        notifyAll(); // tell the world I'm in a usable state
        }
        
        while(this._cont) {
        	// Returns null when the timeout expires with nothing received, which lets the loop
        	// re-check _cont.
        	String msg = input.recvStr();
        	if (msg == null)
        		continue;
        	
        	Object jaxbElement = null;
        	Object msgObject = null;
			try {
				// Parsing goes through a StAX reader from the hardened factory above rather than
				// straight from the string.
				jaxbElement = unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(msg)));
			} catch (JAXBException | XMLStreamException e) {
				// A parse error leaves jaxbElement null, and that case is answered below.
				e.printStackTrace();
			}
        	if (jaxbElement == null) {
        		// A request that cannot be read still gets an answer, so the REP socket can receive again.
        		input.send(createACKMsg(marshaller, factory, "Request shall be sent as Message.", 0));
        		continue;
        	}
        	// Root elements come back wrapped in JAXBElement; any other result leaves msgObject
        	// null and is answered as not a Message.
        	if (jaxbElement instanceof JAXBElement<?>) {
        		msgObject = ((JAXBElement<?>)jaxbElement).getValue();
        	}
        	if (!(msgObject instanceof Message)) {
        		System.err.println("Received object that is not a message on REQ/REP link "+msg);
        		//Answer with an error
        		String answer = createACKMsg(marshaller, factory, "Request shall be sent as Message.",0);
				input.send(answer);
        		continue;
        	}
        	System.out.println("RP/REQ link received "+msg);
        	Message request = (Message)msgObject;
        	String answer = null;
        	// Now the decision tree to respond to the
        	// incoming message

    		if (msgObject instanceof ConfigurationMessage) {//SET_CONFIGURATION
    			if (this._dataProducer == null) {
    				answer = createACKMsg(marshaller, factory, "This module is no data producer.", request.getMessageNumber());    			
    			} else {
        			ConfigurationResult confResult = this._dataProducer.setConfiguration(((ConfigurationMessage)request).getConfiguration());
        			answer = createConfResultMessageString(marshaller, factory, confResult);
    			}
    		} else if (msgObject instanceof DataConfigurationMessage) {
    			//SET_INITIAL_DATA_CONFIGURATION
    			if (this._dataProducer == null) {
    				answer = createACKMsg(marshaller, factory, "This module is no data producer.", request.getMessageNumber());
    			} else {
    				ConfigurationResult confResult = this._dataProducer.configureData(((DataConfigurationMessage)request).getConfiguration());
    				answer = createConfResultMessageString(marshaller, factory, confResult);
    			}
    		} else if (msgObject instanceof SensorMessage) {
    			if (this._sensorManager == null) {
    				answer = createACKMsg(marshaller, factory, "This module is no sensor manager.", request.getMessageNumber());
    			} else {
    				SensorMessage sensorMsg = (SensorMessage)msgObject;
    				// The message's start-from becomes targetTimeStamp and its synchronised start
    				// time becomes longValue, both converted to long.
    				boolean accepted = this._sensorManager.onSetSensor(sensorMsg.getMessageType(), (long)sensorMsg.getStartFrom(), (long)sensorMsg.getSynchronisedStartTime());
    				// A null error text makes the acknowledgement a success, so false from the
    				// handler becomes a failed acknowledgement.
    				answer = createACKMsg(marshaller, factory, accepted ? null : "Sensor command refused.", request.getMessageNumber());
    			}
    		} else if (request.getMessageType() == Command.GET_CONFIGURATION) {
    			if (this._module == null) {
    				answer = createACKMsg(marshaller, factory, "This module is not initialized.", request.getMessageNumber());
    			} else {
    				Configuration conf = this._module.getConfiguration();
    				answer = createConfMessageString(marshaller, factory, conf);
    			}
    		} else if (request.getMessageType() == Command.PROCESS_UP_TO) {
    			if (this._timeSteppedModule == null) {
     				answer = createACKMsg(marshaller, factory, "This module is not a time stepped module.", request.getMessageNumber());
    			} else {
    				if (msgObject instanceof ProcessUpToMessage) {
    					ProcessUpToMessage processUpToMessage = (ProcessUpToMessage)msgObject;
    					Long ts = processUpToMessage.getTargetTimeStamp();
    					// A missing timestamp is refused before either handler method is called.
    					if (ts == null) {
    						answer = createACKMsg(marshaller, factory, "Cannot time step to NULL date/time", request.getMessageNumber());
    					} else {
    						// With restart set, the target timestamp is handed to start as the
    						// start date; otherwise the module steps forward to it with timeStep.
    						if (processUpToMessage.isRestart()) { 
    							this._timeSteppedModule.start(processUpToMessage.getTargetTimeStamp());
    						} else {
    							this._timeSteppedModule.timeStep(processUpToMessage.getTargetTimeStamp());
    						}
    						answer = createACKMsg(marshaller, factory, null, request.getMessageNumber());
    					}
    				} else {
    					answer = createACKMsg(marshaller, factory, "PROCESS_UP_TO not of type ProcessUpToMessage", request.getMessageNumber());
    				}
    					
    			}
    		} else if (msgObject instanceof GetDataMessage) {
    			//GET_DATA,
    			if (this._dataRepository == null) {
    				answer = createACKMsg(marshaller, factory, "This module is not initialized or is not a DataRepository.", request.getMessageNumber());
    				
    			} else {
    				GetDataMessage getDataMsg = (GetDataMessage)msgObject;
    				// An absent or empty filter list is refused here, so the repository only ever
    				// sees at least one filter.
    				if (getDataMsg.getFilters() == null || getDataMsg.getFilters().getFilterList().isEmpty()) {
    					answer = createACKMsg(marshaller, factory, "Empty filter list.", request.getMessageNumber());
    				} else {
						// The filter-type argument is passed as null, and the source id comes from
						// the request.
						List<AbstractDataFusionType> data = this._dataRepository.getData(null, getDataMsg.getSourceid(), getDataMsg.getFilters().getFilterList());
						answer = createDataMsgString(marshaller, factory, data);
    				}
    			}
    		} else if (request.getMessageType() == Command.GET_DATA_PRODUCERS) {
    			if (this._dataRepository == null) {
    				answer = createACKMsg(marshaller, factory, "This module is not initialized or is not a DataRepository.", request.getMessageNumber());  		
    			} else {
    				List<DataProducer> data = this._dataRepository.getDataProducers();
    				// The producer list is sent back wrapped in a ModuleMessage.
    				answer = createModuleMsgString(marshaller, factory, data);
    			}
    		} else {
    			//unrecognised message type
    			answer = createACKMsg(marshaller, factory, "Unrecognized request.", request.getMessageNumber());  		    		    		
    		}
        	// Sending here after every branch keeps the REP socket in step for the next receive.
        	input.send(answer);
        }
        // Reached only after stop() clears _cont; the socket and context are released and run
        // ends.
        input.close();
        context.term();
	}

	/**
	 * Wraps the producers in a ModuleMessage typed ACKNOWLEDGE without a sourceid. If marshalling
	 * fails, whatever the writer holds so far is returned.
	 */
	private String createModuleMsgString(Marshaller marshaller,
			final ObjectFactory factory, List<DataProducer> data) {
			ModuleMessage message = factory.createModuleMessage();
			message.getDataSet().addAll(data);
			message.setMessageType(Command.ACKNOWLEDGE);
	        JAXBElement<ModuleMessage> toMarshall = factory.createModuleMessage(message);
	        StringWriter sw = new StringWriter(); 
            try {
				marshaller.marshal(toMarshall, sw);
			} catch (JAXBException e) {
				e.printStackTrace();
			}	
	        return sw.toString();
	}

	/**
	 * Reply to configuration requests: the handler's result tagged CONFIGURATION_RESULT, with this
	 * module's name as source.
	 */
	private String createConfResultMessageString(Marshaller marshaller,
			final ObjectFactory factory, ConfigurationResult confResult) {
		ConfigurationResultMessage confResultmsg = factory.createConfigurationResultMessage();
	        confResultmsg.setMessageType(Command.CONFIGURATION_RESULT);
			confResultmsg.setConfigurationResult(confResult);
			confResultmsg.setSourceid(moduleName);
	        JAXBElement<ConfigurationResultMessage> toMarshall = factory.createConfigurationResultMessage(confResultmsg);
	        StringWriter sw = new StringWriter(); 
            try {
				marshaller.marshal(toMarshall, sw);
			} catch (JAXBException e) {
				e.printStackTrace();
			}	
	        return sw.toString();
	}

	/**
	 * Reply to GET_CONFIGURATION: the module's Configuration in a ConfigurationMessage, which is
	 * also tagged CONFIGURATION_RESULT.
	 */
	private String createConfMessageString(Marshaller marshaller, final ObjectFactory factory,
			Configuration conf) {
		ConfigurationMessage confmsg = factory.createConfigurationMessage();
	        confmsg.setMessageType(Command.CONFIGURATION_RESULT);
			confmsg.setConfiguration(conf);
			confmsg.setSourceid(moduleName);
	        JAXBElement<ConfigurationMessage> toMarshall = factory.createConfigurationMessage(confmsg);
	        StringWriter sw = new StringWriter(); 
            try {
				marshaller.marshal(toMarshall, sw);
			} catch (JAXBException e) {
				e.printStackTrace();
			}	
	        return sw.toString();
	}

	/**
	 * Reply to GET_DATA: the repository's data copied into a DataMessage tagged DATA_LIST.
	 */
	private String createDataMsgString(Marshaller marshaller, final ObjectFactory factory,
			List<AbstractDataFusionType> data) {
		DataMessage datamsg = factory.createDataMessage();
	        datamsg.setMessageType(Command.DATA_LIST);
			datamsg.getDataSet().addAll(data);
			datamsg.setSourceid(moduleName);
	        JAXBElement<DataMessage> toMarshall = factory.createDataMessage(datamsg);
	        StringWriter sw = new StringWriter(); 
            try {
				marshaller.marshal(toMarshall, sw);
			} catch (JAXBException e) {
				e.printStackTrace();
			}	
	        return sw.toString();
	}

	/**
	 * Takes effect once the current receive times out or the current request has been answered.
	 * That is within about one TIMEOUT after any request in progress.
	 */
	public void stop() {
		this._cont = false;
	}

	/**
	 * Builds a ResultMessage whose result is true exactly when errormsg is null, with requestID
	 * filling the answered-request field. For example, createACKMsg(m, f, null, 7) gives a success
	 * acknowledging request 7. If marshalling fails, the literal NACK is returned instead of XML.
	 */
	private String createACKMsg(Marshaller marshaller, final ObjectFactory factory, String errormsg, long requestID) {
		ResultMessage msg = factory.createResultMessage();
        msg.setMessageType(Command.ACKNOWLEDGE);
        msg.setSourceid(moduleName);
        msg.setAnswerdRequest(requestID);
        msg.setResult(errormsg==null);
        msg.setErrorMessage(errormsg);
        StringWriter sw = new StringWriter(); 
        JAXBElement<ResultMessage> toMarshall = factory.createResultMessage(msg);
        try {
			marshaller.marshal(toMarshall, sw);
		} catch (JAXBException e) {
			e.printStackTrace();
			return "NACK";
		}
        return sw.toString();
	}
	
	
}
