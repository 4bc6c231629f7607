package com.yandex.metrica;

public interface IIdentifierCallback
{
  public abstract void onReceive(String identifiers_json, String error_explanation);
}
