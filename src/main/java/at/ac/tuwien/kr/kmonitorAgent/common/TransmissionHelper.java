/*
 * Turns objects into GZIP-compressed Java serialization bytes and back. null maps to an empty
 * array, and an empty array maps back to null. I/O and unknown-class failures become a
 * KAgentException of type 0.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TransmissionHelper {

   public static byte[] transmitObject(Object obj) throws KAgentException {
      if (obj == null) {
         return new byte[0];
      }
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      transmitObject(obj, outStream);
      return outStream.toByteArray();
   }

   public static void transmitObject(Object obj, OutputStream outStream)
      throws KAgentException {
      ObjectOutputStream objOutStream;
      try {
      // finish writes the GZIP trailer without closing outStream, so the caller keeps ownership of
      // the stream.
      GZIPOutputStream zOutStream = new GZIPOutputStream(outStream);
         objOutStream = new ObjectOutputStream(zOutStream);
         if (obj != null) {
            objOutStream.writeObject(obj);
            objOutStream.flush();
         }
         zOutStream.finish();
      }
      catch (IOException e) {
         throw new KAgentException(0, "Serialization failed", e);
      }
   }

   /**
    * inBufAry must not be null, since its length is read first.
    */
   public static Object receiveObject(byte[] inBufAry) 
      throws KAgentException {
      if (inBufAry.length == 0)
      return null;
      return receiveObject(new ByteArrayInputStream(inBufAry));
   }

   public static Object receiveObject(InputStream inStream) 
      throws KAgentException {
      ObjectInputStream objInStream;
      try {
         // For a byte array this repeats the empty check. For other streams, any stream reporting
         // zero available bytes also yields null without being read.
         if (inStream.available() == 0)
            return null;

         GZIPInputStream zInStream = new GZIPInputStream(inStream);
         objInStream = new ObjectInputStream(zInStream);
         return objInStream.readObject();
      }
      catch (IOException e) {
         throw new KAgentException(0, "Deserialization failed", e);
      }
      catch (ClassNotFoundException e) { 
         throw new KAgentException(0, "Deserialization failed", e);
      }
   }
}
