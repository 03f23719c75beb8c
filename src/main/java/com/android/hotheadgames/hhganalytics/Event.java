/*
 * Wraps a native event handle. The add methods attach data to the handle, and record sends the
 * event once and then sets the handle to zero, after which every call does nothing. An event that
 * was never recorded is recorded when the garbage collector finalizes it. Each add method returns
 * this, so calls can be chained.
 */
package com.android.hotheadgames.hhganalytics;

/**
 * Base event class used to hold object id and associate parameters.
 */
public class Event
{
    protected long _objectId = 0;
    
    public Event(long objectId)
    {
        _objectId = objectId;
    }

    @Override
    protected void finalize()
    {
    	record();
    }

    public void record()
    {
    	if (_objectId != 0)
    	{
        	HeliosNative.recordEvent(_objectId);
        	// Setting the handle to zero stops the finalizer from recording the same event again.
        	_objectId = 0;
    	}
    }
    
    public Event addParameter(String key, int value)
    {
    	if (_objectId != 0)
    	{
    		HeliosNative.addEventIntParameter(_objectId, key, value);
    	}
    	return this;
    }
    
    public Event addParameter(String key, String value)
    {
    	if (_objectId != 0)
    	{
    		HeliosNative.addEventStringParameter(_objectId, key, value);
    	}
    	return this;
    }
    
    public Event addTransaction(String id, String category, long amount, long balance)
    {
    	if (_objectId != 0)
    	{
    		HeliosNative.addEventTransaction(_objectId, id, category, amount, balance);
    	}
    	return this;
    }
    
    public Event addProgression(String type, int world, int level, int stage)
    {
    	if (_objectId != 0)
    	{
    		HeliosNative.addEventProgression(_objectId, type, world, level, stage);
    	}
    	return this;
    }

}
