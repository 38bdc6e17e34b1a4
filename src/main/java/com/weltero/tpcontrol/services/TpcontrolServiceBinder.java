/*
 * Gives clients bound in the same process a direct reference to TpcontrolService.
 */
package com.weltero.tpcontrol.services;

import android.os.Binder;

public final class TpcontrolServiceBinder extends Binder {

  private final TpcontrolService service;

  public TpcontrolServiceBinder(TpcontrolService service) {
    this.service = service;
  }

  public TpcontrolService getService() {
    return service;
  }

}
