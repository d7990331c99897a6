import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

/** The processing jobs against stubs/SearchProxy; each site costs ShowRating's 30-90 s pause. */
public class ProcessingTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		SearchProxy.start("stubs/index.txt");
	}

	static FileChooser chooser() throws Exception {
		FileChooser[] chooser = new FileChooser[1];
		SwingUtilities.invokeAndWait(() -> chooser[0] = new FileChooser());
		FileChooser.lastResult = null;
		return chooser[0];
	}

	/** The result sheet, once ShowRating has reported it (at most 4 minutes). */
	static Sheet result() throws Exception {
		for (int i = 0; i < 2400 && FileChooser.lastResult == null; i++)
			Thread.sleep(100);
		File file = FileChooser.lastResult;
		file.deleteOnExit();
		return Workbook.getWorkbook(file).getSheet(0);
	}

	/** Columns A to J of a row as text. */
	static String row(Sheet sheet, int row) {
		StringBuilder text = new StringBuilder();
		for (int column = 0; column < 10; column++)
			text.append(sheet.getCell(column, row).getContents()).append(column < 9 ? "|" : "");
		return text.toString();
	}

	@Test
	public void onlineTableSiteComesBackWithItsCounts() throws Exception {
		FileChooser chooser = chooser();
		SwingUtilities.invokeAndWait(chooser.onlineButton::doClick);
		JFrame frame = FileChooserTest.frame("Ввод данных в режиме on-line");
		JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
		SwingUtilities.invokeAndWait(() -> {
			table.setValueAt("7", 0, 0);
			table.setValueAt("Бета", 0, 1);
		});
		assertEquals("a row with only a name adds none", 1, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> table.setValueAt("beta.example", 0, 2));
		assertEquals("a filled last row adds an empty one", 2, table.getRowCount());
		SwingUtilities.invokeAndWait(FileChooserTest.button(frame, "Обработать")::doClick);

		Sheet sheet = result();
		assertEquals("7|Бета|beta.example|6|6|5|5|3|4|2", row(sheet, 1));
		assertFalse("the date in column K", sheet.getCell(10, 1).getContents().isEmpty());
	}
}
