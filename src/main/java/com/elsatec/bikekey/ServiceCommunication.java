package com.elsatec.bikekey;

//callback interface registered with ForegroundService
public interface ServiceCommunication {
    /**
     * Registered through ForegroundService.setCallbacks. Passing null there stops the service.
     */
    void performOperation(int operation);
}
