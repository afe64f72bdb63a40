package com.dorrerio.examples.tsdb;

import com.dorrerio.tsdb.adapter.TSDBAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Calls one TSDBAdapter method, as the platform would: reads its request DTO as JSON from a file
 * and prints the response as JSON. The server is the one named by -Dtsdb.server.host and
 * -Dtsdb.server.port. Usage: TsdbExample METHOD REQUEST.json (e.g. getDataDTO data.json).
 */
public class TsdbExample {

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: TsdbExample <TSDBAdapter method> <request.json>");
      System.exit(2);
    }
    Method method = null;
    for (Method m : TSDBAdapter.class.getMethods())
      if (m.getName().equals(args[0]) && m.getParameterCount() == 1)
        method = m;
    if (method == null)
      throw new IllegalArgumentException("TSDBAdapter has no one-argument method " + args[0]);
    Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
    Object request = gson.fromJson(Files.readString(Path.of(args[1])), method.getParameterTypes()[0]);
    System.out.println(gson.toJson(method.invoke(new TSDBAdapter(), request)));
  }
}
