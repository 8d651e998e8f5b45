/*
 * Acts as a relay hub: each interface method it implements forwards the call to the listeners
 * registered for that interface through the matching add method, in the order they were added.
 * Each of the six listener lists is locked on itself, both when a listener is added and for the
 * whole of a dispatch loop, so registration and delivery on one list never overlap across threads.
 * Query calls merge what the repositories return, and configureData folds the producers' answers
 * into a single result. The configuration is kept apart from the listeners and guarded by the
 * object's own monitor, shared by its getter and setter.
 */
package com.zenlania.arena.impl;

import com.zenlania.arena.ConfigurationManagerInterface;
import com.zenlania.arena.DataConsumerInterface;
import com.zenlania.arena.DataProducerInterface;
import com.zenlania.arena.DataRepositoryInterface;
import com.zenlania.arena.ModuleInterface;
import com.zenlania.arena.ThreatHandlerInterface;
import com.zenlania.arena.TimeSteppedModuleInterface;

import eu.arena_fp7._1.AbstractDataFusionType;
import eu.arena_fp7._1.Configuration;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.DataConsumer;
import eu.arena_fp7._1.DataFilter;
import eu.arena_fp7._1.DataFilters;
import eu.arena_fp7._1.DataProducer;
import eu.arena_fp7._1.DataRepository;
import eu.arena_fp7._1.Module;
import eu.arena_fp7._1.ObjectFactory;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.Threat;
import eu.arena_fp7._1.TimeSteppedModule;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the base class for all other modules
 * If reimplemented, must be reimplemented in other languages like Java, C, ...
 *
 */
public class ModuleImpl implements ModuleInterface, DataConsumerInterface, DataProducerInterface, DataRepositoryInterface, ThreatHandlerInterface, ConfigurationManagerInterface, TimeSteppedModuleInterface
{
    /**
     * This configuration posseses the whole bunch of data needed to reconfigure ARENA as well as the specialized submodule such as 
     * Shop MultiTarget Tracker
     * In another language this information could be put into a simple Serializable object
     */
    private Configuration _configuration;
    /**
     * Module Name used in order to distinguish modules
     * for a human operator
     */
    private String _moduleName;
    /**
     * The module has a list of internal listeners in order to manage different modules in the same program
     * May be done in another manner if not in Java : do not forget we disguise modules as applications.
     */
    private ArrayList<DataConsumerInterface> _consumers = new ArrayList<DataConsumerInterface>();
    /**
     * @see #_consumers
     */
    private ArrayList<DataProducerInterface> _producers = new ArrayList<DataProducerInterface>();
    /**
     * @see #_consumers
     */
    private ArrayList<DataRepositoryInterface> _repositories = new ArrayList<DataRepositoryInterface>();
    /**
     * @see #_consumers
     */
    private ArrayList<ThreatHandlerInterface> _threatHandlers = new ArrayList<ThreatHandlerInterface>();
    /**
     * @see #_consumers
     */
    private ArrayList<ConfigurationManagerInterface> _managers = new ArrayList<ConfigurationManagerInterface>();
    /**
     * @see #_consumers
     */
    private ArrayList<TimeSteppedModuleInterface> _timeSteppedModules = new ArrayList<TimeSteppedModuleInterface>();
    /**
     * Creates an empty Configuration through ObjectFactory only on the first call that finds none
     * stored. The method lock makes two threads racing on that first call share one instance, and
     * it is the same lock setConfiguration takes.
     */
    @Override
    public synchronized Configuration getConfiguration() 
    {
        // Null here means no configuration has been set yet, since setConfiguration reads the
        // argument's id before storing it and cannot store null.
        if (_configuration == null)
        {
            /*
             * FIXME : do it later when the specialist tell us what is in Configuration
             */
            ObjectFactory factory = new ObjectFactory();
            _configuration = factory.createConfiguration();
        }
        return _configuration;
    }

    /**
     * Stores the given configuration as it is, with no checks, and always reports success with an
     * empty message and the caller's id. The new configuration is not passed on to the registered
     * configuration managers.
     */
    @Override
    public synchronized ConfigurationResult setConfiguration(Configuration configuration) 
    {
        ObjectFactory factory = new ObjectFactory();
        ConfigurationResult result = factory.createConfigurationResult();
        // A null argument throws here, before _configuration is touched, so a failed call leaves
        // the previous configuration in place.
        result.setId(configuration.getId());
        result.setMessage("");
        result.setSuccess(true);
        _configuration = configuration;
        return result;
    }

    /**
     * The list accepts duplicates, so a listener added twice gets every event twice. Nothing in
     * this class removes a listener once added.
     */
    public void addDataConsumerListener(DataConsumerInterface dataConsumer)
    {
        // This is the same monitor the dispatch loops hold. Another thread's add therefore waits
        // until delivery ends. An add made from inside a callback on the same thread re-enters the
        // lock and changes the list mid-iteration, which ends that loop with a
        // ConcurrentModificationException.
        synchronized(_consumers)
        {
            _consumers.add(dataConsumer);
        }
    }

    public void addDataProducerListener(DataProducerInterface producer)
    {
        synchronized(_producers)
        {
            _producers.add(producer);
        }
    }
    
    public void addDataRepositoryListener(DataRepositoryInterface dataRepository)
    {
        synchronized(_repositories)
        {
            _repositories.add(dataRepository);
        }
    }
    
    public void addThreatHandlerListener(ThreatHandlerInterface threatHandler)
    {    
        synchronized(_threatHandlers)
        {
            _threatHandlers.add(threatHandler);
        }
    }

    public void addConfigurationManagerListener(ConfigurationManagerInterface manager)
    {
        synchronized(_managers)
        {
            _managers.add(manager);
        }
    }
    
    public void addTimeSteppedModuleListener(TimeSteppedModuleInterface timeSteppedModule)
    {
        synchronized(_timeSteppedModules)
        {
            _timeSteppedModules.add(timeSteppedModule);
        }
    }

    /**
     * Hands the same Threat object to every handler in turn while holding the list lock. A slow
     * handler delays the ones after it and any new registration, and an exception stops delivery
     * to the rest.
     */
    @Override
    public void onThreatDetected(Threat threat) 
    {
        synchronized(_threatHandlers)
        {
            for(ThreatHandlerInterface listener : _threatHandlers)
            {
                listener.onThreatDetected(threat);
            }
        }
    }

    @Override
    public void onThreatDiscarded(Threat threat) 
    {
        synchronized(_threatHandlers)
        {
            for(ThreatHandlerInterface listener : _threatHandlers)
            {
                listener.onThreatDiscarded(threat);
            }
        }
    }

    /**
     * Sends the same type, source id and filters to every repository and concatenates the answers
     * in registration order. Null or empty answers are skipped, and duplicates across repositories
     * are kept. With no repositories the result is an empty list, never null.
     */
    @Override
    public List<AbstractDataFusionType> getData(Class<?> type, String dataSourceID, List<DataFilter> filters) 
    {
        List<AbstractDataFusionType> gotData = new ArrayList<AbstractDataFusionType>();
        synchronized(_repositories)
        {
            for(DataRepositoryInterface repository:_repositories)
            {
                List<AbstractDataFusionType> partial = repository.getData(type, dataSourceID, filters);
                // A repository returning null must not break the merge, so it is treated like an
                // empty answer.
                if (partial != null && !partial.isEmpty())
                {
                    gotData.addAll(partial);
                }
            }
        }
        return gotData;
    }

    /**
     * Asks the registered repositories for their producer records, not the listeners in
     * _producers, and merges them in the same way as getData.
     */
    @Override
    public List<DataProducer> getDataProducers() 
    {
        List<DataProducer> gotData = new ArrayList<DataProducer>();
        synchronized(_repositories)
        {
            for(DataRepositoryInterface repository:_repositories)
            {
                List<DataProducer> partial = repository.getDataProducers();
                if (partial != null && !partial.isEmpty())
                {
                    gotData.addAll(partial);
                }
            }
        }
        return gotData;
    }

    /**
     * Every producer is always asked, even after one has failed, and the merged result succeeds
     * only if all of them succeed. With no producers it reports success with a null message. For
     * example, answers of success, failure "a" and null give success false and message "a".
     */
    @Override
    public ConfigurationResult configureData(DataConfiguration data) 
    {
        ObjectFactory factory = new ObjectFactory();
        ConfigurationResult result = factory.createConfigurationResult();
        result.setMessage(null);
        result.setSuccess(true);
        // A null request is still passed to every producer. Only the reported id falls back to
        // null.
        result.setId(data == null ? null : data.getId());
        synchronized(_producers)
        {
            for(DataProducerInterface producer : _producers)
            {
                ConfigurationResult tmpResult = producer.configureData(data);
                // TODO : select appropriate way to manage configuration result list.
                // An easy implementation is given here by concatenating the error messages.
                if (tmpResult == null)
                {
                    // A producer that returns no result counts as a failure but adds no text to
                    // the message.
                    result.setSuccess(false);
                }
                else if (!tmpResult.isSuccess())
                {
                    result.setSuccess(false);
                    // Two failing producers with messages "a" and "b" give "a ; b".
                    result.setMessage(result.getMessage() == null ? tmpResult.getMessage() : result.getMessage() + " ; " + tmpResult.getMessage());
                }
                else
                {
                    // Nothing to do
                }
            }
        }
        return result;
    }

    /**
     * Passes the data type, source id and payload unchanged to every consumer, in registration
     * order, while holding the consumer lock.
     */
    @Override
    public void onDataAvailable(Class<? extends AbstractDataFusionType> dataType, String dataSourceId, AbstractDataFusionType data) 
    {
        synchronized(_consumers)
        {
            for(DataConsumerInterface consumer : _consumers)
            {
                consumer.onDataAvailable(dataType, dataSourceId, data);
            }
        }
    }
    
    /**
     * Same delivery as onDataAvailable, over the same consumer list and lock.
     */
    @Override
    public void onDataChanged(Class<? extends AbstractDataFusionType> dataType, String dataSourceId, AbstractDataFusionType data) {
        synchronized(_consumers)
        {
            for(DataConsumerInterface consumer : _consumers)
            {
                consumer.onDataChanged(dataType, dataSourceId, data);
            }
        }
    }
    
    /**
     * Same delivery as onDataAvailable. Consumers get the deleted object itself, not just its id.
     */
    @Override
    public void onDataDeleted(Class<? extends AbstractDataFusionType> dataType, String dataSourceId, AbstractDataFusionType data) {
        synchronized(_consumers)
        {
            for(DataConsumerInterface consumer : _consumers)
            {
                consumer.onDataDeleted(dataType, dataSourceId, data);
            }
        }
    }
   
    /**
     * Like every configuration-manager event below, it is passed one-to-one to each registered
     * manager while the manager lock is held, so these events never interleave with a manager
     * registration.
     */
    @Override
    public void onConsumerSubscribed(DataConsumer consumer, DataFilters filters)
    {
        synchronized(_managers)
        {
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onConsumerSubscribed(consumer, filters);
            }
        }
    }
    
    /**
     * Passes the same consumer and filter objects that were given on subscription, unchanged, to
     * each manager.
     */
    @Override
    public void onConsumerUnsubscribed(DataConsumer consumer, DataFilters filters)
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onConsumerUnsubscribed(consumer, filters);
            }
        }
    }
    
    /**
     * Passes the new consumer's record to each manager in the order the managers were added.
     */
    @Override
    public void onConsumerRegistered(DataConsumer consumer) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onConsumerRegistered(consumer);
            }
        }
    }

    /**
     * Passes the departing consumer's record to each manager.
     */
    @Override
    public void onConsumerUnregistered(DataConsumer consumer)
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onConsumerUnregistered(consumer);
            }
        }
    }

    /**
     * Passes the new producer's record to each manager.
     */
    @Override
    public void onDataProducerRegistered(DataProducer producer)
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onDataProducerRegistered(producer);
            }
        }
    }

    /**
     * Passes the departing producer's record to each manager.
     */
    @Override
    public void onDataProducerUnregistered(DataProducer producer) 
    { 
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onDataProducerUnregistered(producer);
            }
        }
    }
    
    /**
     * Passes the departing module's record to each manager. There is no matching module-registered
     * event in this class.
     */
    @Override
    public void onModuleUnregistered(Module module) 
    { 
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onModuleUnregistered(module);
            }
        }
    }
    
    /**
     * Passes the new repository's record to each manager. It does not add the repository to
     * _repositories, which changes only through addDataRepositoryListener.
     */
    @Override
    public void onDataRepositoryRegistered(DataRepository dataRepository) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onDataRepositoryRegistered(dataRepository);
            }
        }
    }
    
    /**
     * Passes the departing repository's record to each manager. It does not remove anything from
     * _repositories.
     */
    @Override
    public void onDataRepositoryUnregistered(DataRepository dataRepository) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onDataRepositoryUnregistered(dataRepository);
            }
        }
    }
    
    /**
     * Passes the new sensor manager's record to each manager.
     */
    @Override
    public void onSensorManagerRegistered(SensorManager sensorManager) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onSensorManagerRegistered(sensorManager);
            }
        }
    }
    
    /**
     * Passes the departing sensor manager's record to each manager.
     */
    @Override
    public void onSensorManagerUnregistered(SensorManager sensorManager) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onSensorManagerUnregistered(sensorManager);
            }
        }
    }
    
    /**
     * Passes the new time-stepped module's record to each manager. It does not add to
     * _timeSteppedModules.
     */
    @Override
    public void onTimeSteppedModuleRegistered(TimeSteppedModule module) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onTimeSteppedModuleRegistered(module);
            }
        }
    }
    
    /**
     * Passes the departing time-stepped module's record to each manager.
     */
    @Override
    public void onTimeSteppedModuleUnregistered(TimeSteppedModule module) 
    {
        synchronized(_managers)
        {
            
            for(ConfigurationManagerInterface manager:_managers)
            {
                manager.onTimeSteppedModuleUnregistered(module);
            }
        }
    }

    /**
     * Every time-stepped listener receives the same timestamp, one after another on the calling
     * thread. A step is finished for all of them only when this call returns.
     */
    @Override
    public void timeStep(long timeStamp) 
    {
        synchronized(_timeSteppedModules)
        {
            
            for(TimeSteppedModuleInterface module:_timeSteppedModules)
            {
                module.timeStep(timeStamp);
            }
        } 
    }

    /**
     * Passes the start timestamp to each time-stepped listener in registration order, under the
     * same lock as timeStep, so a start and a step never run at the same time.
     */
    @Override
    public void start(long timeStamp) 
    {
        synchronized(_timeSteppedModules)
        {
            
            for(TimeSteppedModuleInterface module:_timeSteppedModules)
            {
                module.start(timeStamp);
            }
        }
    }

    /**
     * Returns exactly what the constructor received, including null. Nothing here checks that
     * names are unique.
     */
    @Override
    public String getModuleName() 
    {
        return _moduleName;
    }
    
    /**
     * Only the name is set here. The listener lists start empty from their initializers, and the
     * configuration stays null until the first get or set.
     */
    public ModuleImpl(String moduleName)
    {
        _moduleName = moduleName;
    }
}
