package p2server;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The server's connection log: a window with a scrolling text area, made on first use. Without a
 * display the lines go to standard output.
 */
class TextWindow {
	private static JTextArea textArea;
	
	public static synchronized void println(String line) {
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println(line);
			return;
		}
		if (textArea == null) {
			// Made here, under the class lock, so calls made before the frame is shown still
			// append to this area.
			textArea = new JTextArea(20, 60);
			textArea.setEditable(false);
			SwingUtilities.invokeLater(() -> {
				JFrame frame = new JFrame("Server");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new JScrollPane(textArea));
				frame.pack();
				frame.setVisible(true);
			});
		}
		// Swing components are touched only on the event thread; moving the caret keeps the newest
		// line in view.
		SwingUtilities.invokeLater(() -> {
			textArea.append(line + "\n");
			textArea.setCaretPosition(textArea.getDocument().getLength());
		});
	}
}
