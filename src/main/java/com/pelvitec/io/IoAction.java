/*
 * A single I/O step that may throw IOException when run.
 */
package com.pelvitec.io;

import java.io.IOException;

public interface IoAction {
   void execute() throws IOException;
}
