/*
 * Client that sets one application parameter per call and returns the resulting
 * ApplicationSettings; complete is a separate call.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.services.ApiDefinitions.AppParamIds;
import se.galdavel.epas.services.ApplicationSettings;

public interface IEpasClient {
    void complete();

    ApplicationSettings setParameter(AppParamIds appParamId, Object parameterValue);
}
