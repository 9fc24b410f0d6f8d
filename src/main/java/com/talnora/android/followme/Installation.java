/*
 * Gives this install a random UUID. It is written to a file in the app's files directory on the
 * first call and read back on every later call; synchronized so concurrent first calls don't each
 * write one.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;
import java.util.UUID;

public class Installation {
  public static synchronized String id(Context context) {
    File file = new File(context.getFilesDir(), "INSTALLATION");
    try {
      if (!file.exists()) {
        FileWriter writer = new FileWriter(file);
        writer.write(UUID.randomUUID().toString());
        writer.close();
      }
      try (Scanner scanner = new Scanner(file)) {
        return scanner.next();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
