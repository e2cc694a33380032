package com.samsung.android.knox.kpu;

import com.google.gson.reflect.TypeToken;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Same map-of-sets type token as KPUSharedPreferences$1, held as a separate class.
 */
class KPUSharedPreferences$2 extends TypeToken<ConcurrentHashMap<String, Set<String>>> {

  public KPUSharedPreferences$2() {
  }
}
