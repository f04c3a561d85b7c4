package com.teltaza.posdeviceapp.remote.net;

import java.util.Set;

public final class NetworkDiagnostic$$ExternalSyntheticBackport0 {
  public static Set singleton(Object element) {
    // This returns an immutable one-element set. Set.of throws NullPointerException on a null
    // element.
    return Set.of(new Object[] { element });
  }
}
