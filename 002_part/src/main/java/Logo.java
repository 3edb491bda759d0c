/*
 * Builds a panel holding a left-aligned label with the given title, preceded by an icon read from
 * the classpath resource rx.png when it can be loaded. Otherwise the label shows only the title.
 * setText later replaces the label's text while the icon stays.
 */
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class Logo extends JPanel {
  JLabel view;
  Logo(String title) {
    // A null class loader means the bootstrap loader, so the system loader is used instead.
    ClassLoader cl = Logo.class.getClassLoader();
    InputStream in = (cl == null) ? 
      ClassLoader.getSystemResourceAsStream("rx.png") :
      cl.getResourceAsStream("rx.png");
    if(in != null) {
      try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while (true) {
        byte[] buffer = new byte[1024];
        int num = in.read(buffer,0,buffer.length);
        if (num == -1)
           break;
        out.write(buffer, 0, num);
      }
      // The whole resource is buffered first because the icon is built from a byte array.
      byte[] rxlogo = out.toByteArray();
      view = new JLabel(title,new ImageIcon(rxlogo),SwingConstants.LEFT);
      }catch(Exception e){view = new JLabel(title);}
      finally{try{in.close();}catch(Exception e){}}
    }else
      view = new JLabel(title);
    Font f = view.getFont();
    view.setFont(new Font(f.getName(),Font.PLAIN,14));
    setLayout(new GridBagLayout()); 
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = c.WEST;
    add(view,c); 
  }

  public void setText(String s) {
    view.setText(s);
  }
}
