/*
 * Properties loaded from a file whose lines are first read and trimmed, then replayed into
 * Properties.load through an in-memory Reader that rejoins them with newlines. Trimming drops the
 * leading and trailing blanks of every line, so values keep no trailing spaces. The trimmed lines
 * stay in m_listFileLines after loading. A missing file raises the IOException from
 * FileInputStream.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Properties;

public class PropertiesFile extends Properties {
   private String     m_sFileName;
   ArrayList m_listFileLines;

   public PropertiesFile(String p_sFileName) throws IOException {
      m_sFileName = p_sFileName;

      BufferedReader tmpBr = new BufferedReader(
             new InputStreamReader(new FileInputStream(m_sFileName)));

      m_listFileLines = new ArrayList();

      String tmpLine;
      while ((tmpLine = tmpBr.readLine()) != null)
        m_listFileLines.add(tmpLine.trim());

      tmpBr.close();

      // feeds the trimmed lines back to Properties.load, one char at a time
      super.load(new Reader() {
         private int m_nLine = 0;
         private int m_nCol = 0;

         public int read() throws IOException {
            // After the last line, -1 ends the load. Each finished line, empty ones included,
            // yields one newline before moving on.
            if (m_nLine >= m_listFileLines.size()) return -1;
            String tmpLine = (String)m_listFileLines.get(m_nLine);
            if (m_nCol >= tmpLine.length()) {
               m_nCol = 0;
               m_nLine++;
               return '\n';
            } else
               return tmpLine.charAt(m_nCol++);
         }

         public int read(char[] cbuf, int off, int len) throws IOException {
            int c = read();
            if (c < 0) return -1;
            cbuf[off] = (char)c;
            return 1;
         }

         public void close() {}
      }); 
   }

   public String getFileName() { return m_sFileName; }
}
