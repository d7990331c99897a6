/*
 * Drives the Swing main window through button clicks and finds the windows those clicks open by
 * polling Frame.getFrames for a matching, showing title. Helpers look up buttons by their text,
 * read a window's scroll-pane view, and build a fresh FileChooser on the event thread with
 * FileChooser.lastResult cleared; ProcessingTest reuses all of them.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FileChooserTest {

	/** The visible window with this title, waited for up to 10 s. */
	static JFrame frame(String title) throws InterruptedException {
		// 100 tries of 100 ms give the 10 s limit; isShowing skips frames that exist but are
		// hidden.
		for (int i = 0; i < 100; i++) {
			for (Frame f : Frame.getFrames())
				if (title.equals(f.getTitle()) && f.isShowing())
					return (JFrame) f;
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/** The button with this text inside the container. */
	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			// The search is depth-first, so with duplicate texts the first one in component order
			// wins; null means no match anywhere below.
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** What the window's scroll pane shows. */
	static Component view(JFrame frame) {
		// The content pane's first child must be a JScrollPane, or the cast throws
		// ClassCastException.
		return ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
	}

	static String html(JFrame frame) {
		return ((JEditorPane) view(frame)).getText();
	}

	/** A new main window, with no result reported yet. */
	static FileChooser chooser() throws Exception {
		FileChooser[] chooser = new FileChooser[1];
		// The one-element array lets the lambda hand back the instance built on the event thread.
		SwingUtilities.invokeAndWait(() -> chooser[0] = new FileChooser());
		// Cleared after construction so a result left by an earlier test cannot end a later wait
		// early.
		FileChooser.lastResult = null;
		return chooser[0];
	}

	@Test
	public void mainShowsTheMainWindow() throws Exception {
		FileChooser.main(new String[0]);
		frame("Scraper - extract the indicator values from Web pages");
	}

	@Test
	public void instructionButtonsOpenTheirScreens() throws Exception {
		FileChooser chooser = chooser();
		// invokeAndWait returns once the click handler has run, but the window may show later,
		// hence the polling in frame().
		SwingUtilities.invokeAndWait(chooser.inst1Button::doClick);
		assertTrue(html(frame("Инструкция по начальным установкам")).contains("http://passport.yandex.ru"));

		SwingUtilities.invokeAndWait(chooser.inst2Button::doClick);
		String html = html(frame("Инструкция по исходным данным"));
		assertTrue(html, html.contains("/resources/b.jpg"));
		// No attribute may come out as the quoted text null, alongside the image path being
		// present.
		assertFalse(html, html.contains("\"null\""));

		SwingUtilities.invokeAndWait(chooser.onlineButton::doClick);
		JFrame table = frame("Ввод данных в режиме on-line");
		// The instruction button is looked up inside the online-input window, not the main one.
		SwingUtilities.invokeAndWait(button(table, "Инструкция по вводу данных")::doClick);
		assertTrue(html(frame("Инструкция по вводу данных")).contains("Tab"));
	}
}
