/*
 * Callback receiving an integer result code from key checks, changes and state reads.
 */
package com.example.bikekeylibrary;

public interface OperationsResponseListener {
  void    OperationsResponse(int operation);
}
