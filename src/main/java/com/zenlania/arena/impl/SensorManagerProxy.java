package com.zenlania.arena.impl;

import com.zenlania.arena.SensorManagerInterface;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.Message;
import eu.arena_fp7._1.ResultMessage;
import eu.arena_fp7._1.SensorManager;
import eu.arena_fp7._1.SensorMessage;

import java.util.Arrays;

import org.zeromq.ZMQ;

/**
 * This is a SenorManagerInterface.<br>
 * It hides the internal communication protocol and revelas imple and transparent methods to access<br>
 * data of the sensor manager.
 *
 */
public class SensorManagerProxy 
    extends ModuleProxy
    implements SensorManagerInterface
{
    /**
     * This parameter controls anythings which is linked to the TimeOut on sockets
     */
    private static int TIMEOUT = 1000;
    /**
     * Data record for the sensor manager
     */
    private SensorManager _sensorManager;

    /**
     * this method is used internally to ask the SensorManager for an image
     * @param command
     */
    private SensorManagerInterface.SMImage getBuffer(String command)
    {
        // Each request uses a fresh context and a fresh REQ socket, both released in finally.
        // The result stays uninitialized if the send fails, the receive times out, or the reply is
        // 8 bytes or shorter.
        SensorManagerInterface.SMImage result = new SensorManagerInterface.SMImage();
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket server = context.socket(ZMQ.REQ);
        // Bounds how long close() may hold on to an unsent request, in milliseconds.
        server.setLinger(300);
        server.setReceiveTimeOut(TIMEOUT);
        server.setSendTimeOut(TIMEOUT);
        String serverURL = "tcp://" + _sensorManager.getNetworkAdress() + ":" + _sensorManager.getImagePort();
        server.connect(serverURL);
        try
        {
            boolean ret = server.send(command);
            byte [] buffer = null;
            if (ret)
            {
                // we wait for either an answer or a timeout
                buffer = server.recv(0);
                // Reply layout is an 8-byte big-endian timestamp followed by the image bytes, as
                // written by SensorManagerStub. An exactly 8-byte reply, or the 3-byte "403"
                // refusal, is treated as no image.
                if ((buffer != null) && (buffer.length > 8))
                {
                    result.initialized = true;
                    // retreive timestamp
                    result.timeStamp = 0;
                    for (int i=0;i<8;i++)
                    {
                        // buffer[7] is the least significant byte. The mask stops negative bytes
                        // from sign-extending. Bytes 00 00 00 00 00 00 01 02 give 0x0102 = 258.
                        result.timeStamp |= (buffer[7-i] & 0xFFL) << (8 * i);
                    }
                    result.buffer = Arrays.copyOfRange(buffer, 8, buffer.length);
                }
                if (buffer != null)
                {
                    System.out.println("Received buffer size = " + buffer.length);
                }
            }
        }
        finally
        {
            server.close();
            context.term();
        }
        return result;
    }
    
    public SensorManagerProxy(Client client, SensorManager moduleIdentification) 
    {
        super(client, moduleIdentification);
        _sensorManager = moduleIdentification;
    }

    @Override
    public DataConfiguration getSensorConfiguration() 
    {
        return null;
    }

    @Override
    public ConfigurationResult configureSensor(DataConfiguration configuration) 
    {
        return null;
    }

    /**
     * A null answer means the request timed out. A ResultMessage passes whenever its error text is
     * empty, whatever its type. Any other message must be ACKNOWLEDGE.
     */
    @Override
    public boolean onSetSensor(Command command, long replayStartTime, long synchronizedStartTime) 
    {
        // The message is a sensor Message
        SensorMessage sensorMessage = _factory.createSensorMessage();
        sensorMessage.setMessageType(command);
        sensorMessage.setSynchronisedStartTime(new Double(synchronizedStartTime));
        sensorMessage.setStartFrom(new Double(replayStartTime));
        sensorMessage.setMessageNumber(_client.getUniqueMessageId());
        // request is a higher level implementation of a REQ socket
        Message answer = _request.send(sensorMessage);
        // based on answer, check for errors
        if (answer == null)
        {
            // timeout
            System.err.println("Get Data error : could not reach sensor manager " + getModuleName());
            return false;
        }
        else if (answer instanceof ResultMessage)
        {
            String errorMsg = ((ResultMessage) answer).getErrorMessage();
            if (errorMsg != null && !errorMsg.isEmpty())
            {
                // Error
                System.err.println("Get error : " + errorMsg);
                return false;
            }
        }
        else if (answer.getMessageType() != Command.ACKNOWLEDGE)
        {
            System.err.println("Get Data protocol error, got wrong answer "+ answer);
            return false;
        }

        return true;
    }
    
    @Override
    public SMImage getImage(String callerName, long timeStamp) 
    {
        // Sent as "<caller> getImage <timeStamp>". The stub splits on the first " getImage ", so a
        // caller name containing that token would be cut short.
        return getBuffer(callerName + SensorManagerStub.GETIMAGE_CMD + timeStamp);
    }

    @Override
    public SMImage getNextImage(String callerName) 
    {
        return getBuffer(callerName + SensorManagerStub.GETNEXTIMAGE_CMD);
    }

    @Override
    public SMImage getLastImage(String callerName) 
    {
        return getBuffer(callerName + SensorManagerStub.GETLASTIMAGE_CMD);
    }
}
