/*
 * Callback that receives a uuid and a device id together.
 */
package com.yandex.metrica;

public interface IIdentifierCallback
{
  public abstract void onReceive(String uuid, String deviceId);
}
