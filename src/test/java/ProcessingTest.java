/*
 * Runs whole processing jobs end to end against SearchProxy on localhost:8888. Sites go in either
 * through the online JTable or through a temporary .xls workbook that an overridden JFileChooser
 * selects without a dialog. Each test then waits on FileChooser.lastResult for the output workbook
 * and compares rows flattened by row(). A separate test calls ShowRating.exploreSE directly and
 * expects an IOException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Processing a prepared sheet and the online table against stubs/SearchProxy; each site costs
 * ShowRating's 30-90 s pause.
 */
public class ProcessingTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// @BeforeClass runs this once per class; a second start in the same JVM would fail to bind
		// port 8888.
		SearchProxy.start("stubs/index.txt");
	}

	/** The result sheet, once ShowRating has reported it (at most 4 minutes). */
	static Sheet result() throws Exception {
		// 2400 × 100 ms is the 4-minute limit; if nothing arrives, file is null and the next line
		// throws NullPointerException.
		for (int i = 0; i < 2400 && FileChooser.lastResult == null; i++)
			Thread.sleep(100);
		File file = FileChooser.lastResult;
		file.deleteOnExit();
		return Workbook.getWorkbook(file).getSheet(0);
	}

	/** Columns A to J of a row as text. */
	static String row(Sheet sheet, int row) {
		StringBuilder text = new StringBuilder();
		// Bars go only between the 10 columns, so a row with 3 values and 7 empty cells reads
		// "1|Альфа|alpha.example|||||||".
		for (int column = 0; column < 10; column++)
			text.append(sheet.getCell(column, row).getContents()).append(column < 9 ? "|" : "");
		return text.toString();
	}

	@Test
	public void onlineTableSiteComesBackWithItsCounts() throws Exception {
		FileChooser chooser = FileChooserTest.chooser();
		SwingUtilities.invokeAndWait(chooser.onlineButton::doClick);
		JFrame frame = FileChooserTest.frame("Ввод данных в режиме on-line");
		JTable table = (JTable) FileChooserTest.view(frame);
		SwingUtilities.invokeAndWait(() -> {
			table.setValueAt("7", 0, 0);
			table.setValueAt("Бета", 0, 1);
		});
		// A row counts as filled only once its domain column is set; then a blank row is appended.
		assertEquals("a row with only a name adds none", 1, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> table.setValueAt("beta.example", 0, 2));
		assertEquals("a filled last row adds an empty one", 2, table.getRowCount());
		SwingUtilities.invokeAndWait(FileChooserTest.button(frame, "Обработать")::doClick);

		Sheet sheet = result();
		assertEquals("7|Бета|beta.example|6|6|5|5|3|4|2", row(sheet, 1));
		// Column index 10 is K.
		assertFalse("the date in column K", sheet.getCell(10, 1).getContents().isEmpty());
	}

	/** A query that fails directly and through the anonymizer too ends with the connection error. */
	@Test(expected = IOException.class, timeout = 30000)
	public void queryThatTheAnonymizerFailsTooEnds() throws Exception {
		// These JVM-wide properties send plain HTTP through SearchProxy. It answers 404 for the
		// unknown host, both directly and after the anonymizer hops.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8888");
		ShowRating.exploreSE("http://unknown.example/search?q=site:beta.example", ShowRating.G_PAGES_);
	}

	@Test
	public void preparedSheetFromRowTwoPastItsEnd() throws Exception {
		File file = File.createTempFile("sites", ".xls");
		file.deleteOnExit();
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sites = workbook.createSheet("Sites", 0);
		String[][] rows = { { "№", "Название", "Домен" }, { "1", "Альфа", "alpha.example" },
				{ "2", "Бета", "beta.example" }, { "3", "Гамма", "gamma.example" } };
		for (int row = 0; row < rows.length; row++)
			for (int column = 0; column < 3; column++)
				sites.addCell(new Label(column, row, rows[row][column]));
		workbook.write();
		workbook.close();

		FileChooser chooser = FileChooserTest.chooser();
		// The override selects the temp file and returns APPROVE_OPTION, so openButton proceeds
		// without a dialog.
		chooser.fc = new JFileChooser() {
			@Override
			public int showOpenDialog(java.awt.Component parent) {
				setSelectedFile(file);
				return APPROVE_OPTION;
			}
		};
		// Start row 2 with count 10 runs past the sheet's last site. Row 1 must stay without
		// counts.
		chooser.first.setText("2");
		chooser.count.setText("10");
		SwingUtilities.invokeAndWait(chooser.openButton::doClick);
		for (int i = 0; i < 2400; i++) {
			// The state is sampled before lastResult is checked, so an enabled button fails only
			// while no result has been reported.
			boolean enabled = FileChooser.resultsButton.isEnabled();
			if (FileChooser.lastResult != null)
				break;
			assertFalse("\"Открыть результат\" while the task runs", enabled);
			Thread.sleep(100);
		}
		Sheet sheet = result();
		SwingUtilities.invokeAndWait(() -> assertTrue(FileChooser.resultsButton.isEnabled()));
		assertEquals("S-size по Yandex|S-size по Google|V-visibility по Yandex|V-visibility по Google"
				+ "|R-rich files по Yandex|R-rich files по Google|Sc-scholarity по GoogleScholar",
				row(sheet, 0).replaceFirst("^([^|]*\\|){3}", ""));
		assertEquals("Дата проведения подсчетов", sheet.getCell(10, 0).getContents());
		assertEquals("1|Альфа|alpha.example|||||||", row(sheet, 1));
		assertEquals("2|Бета|beta.example|6|6|5|5|3|4|2", row(sheet, 2));
		assertEquals("3|Гамма|gamma.example|4|4|3|3|2|2|1", row(sheet, 3));
		assertFalse("the date beside the second site", sheet.getCell(10, 2).getContents().isEmpty());
	}
}
