/*
 * Holds parameters tuned by the application in an EnumMap keyed by AppParamIds. Values go in
 * through chained setParameter calls and come back either strictly or with a default. complete()
 * hands control to the IEpasClient given at construction.
 */
package se.galdavel.epas.services;

import java.util.EnumMap;
import java.util.Map;

import se.galdavel.epas.connections.interfaces.IEpasClient;
import se.galdavel.epas.services.ApiDefinitions.AppParamIds;

public class ApplicationSettings {
	private IEpasClient mEpasClient = null;
	private Map<AppParamIds,Object> mApplicationParameters = new EnumMap<ApiDefinitions.AppParamIds, Object>(AppParamIds.class);

	public ApplicationSettings(IEpasClient epasClient){
		mEpasClient = epasClient;
	}

	public ApplicationSettings setParameter(AppParamIds appParamId, Object parameterValue){
		mApplicationParameters.put(appParamId, parameterValue);
		return this;
	}

	/**
	 * Uses containsKey rather than a null check, so a key stored with a null value returns null
	 * instead of throwing. A key that was never set throws an Exception naming the parameter.
	 */
	public Object getParameter(AppParamIds appParamId) throws Exception{
		Object value = null;
		if(mApplicationParameters.containsKey(appParamId)){
			value = mApplicationParameters.get(appParamId);
		}
		else{
			throw new Exception("This parameter could not configured by application user. Param [" + appParamId +"]");
		}
		return value;
	}

	/**
	 * A key that was never set yields the boxed Integer default, e.g. 30 becomes Integer 30.
	 * Stored values come back as whatever Object was set.
	 */
	public Object getParameter(AppParamIds appParamId, int defaultValue){
		Object value = null;
		if(mApplicationParameters.containsKey(appParamId)){
			value = mApplicationParameters.get(appParamId);
		}
		else{
			value = defaultValue;
		}
		return value;
	}

	public void complete(){
		mEpasClient.complete();
	}
}
