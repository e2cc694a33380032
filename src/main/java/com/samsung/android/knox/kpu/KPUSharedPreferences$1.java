package com.samsung.android.knox.kpu;

import com.google.gson.reflect.TypeToken;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Anonymous Gson TypeToken that keeps the generic map-of-sets type available at runtime.
 */
class KPUSharedPreferences$1 extends TypeToken<ConcurrentHashMap<String, Set<String>>> {

  public KPUSharedPreferences$1() {
  }
}
