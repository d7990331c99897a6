/*
 * Builds a Swing window that collects user and key values plus a start row and row count, then
 * starts a ShowRating task. The task runs either on a spreadsheet picked with the file chooser or
 * on a temporary .xls file written from rows typed into an editable table. Both routes disable the
 * static results button and reset the static progress bar before starting the task. This frame
 * also listens to the task, moving the bar on each "progress" change. setLastResult stores a file
 * and re-enables the results button, which then opens that file with the desktop's default
 * application; other buttons open separate HTML instruction windows.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * The frame is the shared ActionListener for all the main-window buttons, so actionPerformed tells
 * them apart by event source; it is also the property listener for every task it starts.
 */
public class FileChooser extends JFrame implements ActionListener, PropertyChangeListener {
 
	JButton openButton; 
	JButton onlineButton;
	
	/**
	 * Static so the static setLastResult can reach it; it holds the button from the most recently
	 * constructed frame, so setLastResult needs a FileChooser to exist first or it throws
	 * NullPointerException.
	 */
	static JButton resultsButton;
    	
	JButton inst1Button, inst2Button;
	
	JTextArea log;
    	
	/**
	 * One chooser is reused for every open, so each dialog starts in the directory the previous
	 * one ended in.
	 */
	JFileChooser fc;
	
	/**
	 * Both fields are read only when a task is started, so edits apply to the next run.
	 */
	JTextField user; 
	JTextField key;
	
	/**
	 * Parsed as integers only on the file route; the online route ignores them.
	 */
	JTextField first; 
	JTextField count; 
	
	JLabel l_user, l_key, inst;
	
	/**
	 * Stays null until setLastResult runs; the results button stays disabled until then, which
	 * keeps a click from opening a null file.
	 */
	public static File lastResult;
	
	/**
	 * The file is stored before the button is enabled, so any click after enabling sees the new
	 * file.
	 */
	public static void setLastResult(File file)	{
		lastResult = file;		
		resultsButton.setEnabled(true);
	}
		
	/**
	 * Static so code outside this frame can reach the same bar; its range is 0 to 10, set in the
	 * constructor.
	 */
	public static JProgressBar progressBar;
	
        /**
         * Creates every widget first, then nests horizontal rows inside one vertical box that
         * fills the content pane.
         */
        public FileChooser() {
        	
        	super();
    		setTitle("Scraper - extract the indicator values from Web pages");  
    		setSize(400, 300);
    		
    		fc = new JFileChooser();
    		
    		openButton = new JButton("Открыть готовую таблицу");
    		openButton.addActionListener(this);
		
		onlineButton = new JButton("Быстрый ввод данных");
		onlineButton.addActionListener(this);
		
		resultsButton = new JButton("Открыть результат");
    		resultsButton.addActionListener(this);
    		// Starts disabled because lastResult is still null.
    		resultsButton.setEnabled(false);
    		
		inst1Button = new JButton("<html><div align=\"center\">Инструкция<br>по нач. установкам</div></html>");
		// Capping the maximum size at the preferred size stops BoxLayout from stretching the
		// component across the whole row; the labels and fields below use the same trick.
		inst1Button.setMaximumSize(inst1Button.getPreferredSize());
		inst1Button.addActionListener(this);
		
		inst2Button = new JButton("<html><div align=\"center\">Инструкция<br>по исх. данным</div></html>");
		inst2Button.setMaximumSize(inst2Button.getPreferredSize());
		inst2Button.addActionListener(this);
		
		user = new JTextField("sample-user");
		user.setColumns(10);
		user.setMaximumSize(user.getPreferredSize());
		key = new JTextField("YOUR_API_KEY");
		key.setMaximumSize(key.getPreferredSize());
		
		l_user= new JLabel("user");
		l_user.setMaximumSize(l_user.getPreferredSize());
		l_key= new JLabel("key");
		l_key.setMaximumSize(l_key.getPreferredSize());
		
		JLabel l_first= new JLabel("с какой строки");
		l_first.setMaximumSize(l_first.getPreferredSize());
		JLabel l_count= new JLabel("сколько строк");
		l_count.setMaximumSize(l_count.getPreferredSize());
		
		first= new JTextField("1");
		first.setColumns(3);
		first.setMaximumSize(first.getPreferredSize());
		count= new JTextField("10");
		count.setColumns(3);
		count.setMaximumSize(count.getPreferredSize());
		
		inst= new JLabel("<html><div align=\"justify\">Если вы воспользовались программой в первый раз, рекомендуем ознакомиться с инструкциями:</div></html>");
		
		progressBar = new JProgressBar(0, 10);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		// The width is the sum of the two action buttons' preferred widths, so the bar matches the
		// button row above it instead of spanning the frame.
		progressBar.setMaximumSize(new Dimension (openButton.getPreferredSize().width+onlineButton.getPreferredSize().width, progressBar.getPreferredSize().height));
              
		// Each settings row puts a label on the left; horizontal glue then pushes the capped-width
		// field to the right edge.
		Box hbox1 = Box.createHorizontalBox();
		hbox1.add(l_user);
		hbox1.add(Box.createHorizontalGlue());
		hbox1.add(user);
		
		Box hbox2 = Box.createHorizontalBox();
		hbox2.add(l_key);
		hbox2.add(Box.createHorizontalGlue());
		hbox2.add(key);
		
		Box hbox11 = Box.createHorizontalBox();
		hbox11.add(l_first);
		hbox11.add(Box.createHorizontalGlue());
		hbox11.add(first);
		
		Box hbox21 = Box.createHorizontalBox();
		hbox21.add(l_count);
		hbox21.add(Box.createHorizontalGlue());
		hbox21.add(count);
		
		Box hbox3 = Box.createHorizontalBox();
		hbox3.add(openButton);
		hbox3.add(onlineButton);
		
		Box hbox4 = Box.createHorizontalBox();
		hbox4.add(resultsButton);
		
		Box hbox5 = Box.createHorizontalBox();
		hbox5.add(inst);
		
		Box hbox6 = Box.createHorizontalBox();
		hbox6.add(inst1Button);
		hbox6.add(inst2Button);
		
		Box hbox7 = Box.createHorizontalBox();
		hbox7.add(progressBar);
		
		// Row order, top to bottom: credentials, start row and count, glue, action buttons,
		// progress bar, results button, glue, instruction text and buttons. The two glues share
		// any extra height.
		Box vbox = Box.createVerticalBox();
		vbox.setBorder(new EmptyBorder(10, 10, 10, 10));
		vbox.add(hbox1);
		vbox.add(hbox2);
		vbox.add(hbox11);
		vbox.add(hbox21);
		vbox.add(Box.createGlue());
		
		vbox.add(hbox3);
		
		vbox.add(hbox7);
		
		vbox.add(hbox4);
		vbox.add(Box.createGlue());
		vbox.add(hbox5);
		vbox.add(hbox6);
				
		getContentPane().add(vbox, BorderLayout.CENTER);     
        }
        
        /**
         * Each call opens a new, independent window; nothing keeps earlier ones from piling up.
         */
        public void showInst1() {
        	JFrame frame= new JFrame("Инструкция по начальным установкам");
            String html="<html>а) на компьютере должна быть установлена виртуальная машина Java " +
            		"(http://www.java.com/ru/download/index.jsp)" +
            		"<br>б) требуется регистрация пользователя на Яндексе (<a href=\"http://passport.yandex.ru\">http://passport.yandex.ru</a>)" +
            		"<br>в) требуется получить значения user и key для использования возможности направления XML-запросов и получения доступа к результатам поиска по таким запросам, для этого:" +
            		"<br>- зайти на <a href=\"http://xml.yandex.ru/settings.xml\">http://xml.yandex.ru/settings.xml</a>< со своими логином и паролем Яндекса," + 
            		"<br>- в поле IP-адрес подставить текущий адрес (он написан под окном ввода)," +
            		"<br>- подтвердить принятие условий Яндекса и сохранить," +
            		"<br>- из строчки \"Ваш адрес для совершения запроса\" взять значения user и key и сохранить их," +
            		"<br>- внимательно ознакомиться с политикой Яндекс по количеству запросов на странице <a href=\"http://xml.yandex.ru/limit_info.xml\">http://xml.yandex.ru/limit_info.xml</a>.</html>";
            JEditorPane htmlPane = new JEditorPane();
            htmlPane.addHyperlinkListener(new HyperlinkListener(){
				@Override
				public void hyperlinkUpdate(HyperlinkEvent event) {
					// Only clicks count; hover ENTERED and EXITED events are ignored. JEditorPane
					// fires these events only while it is not editable, hence the
					// setEditable(false) below.
					if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							// Without desktop support a click does nothing; browse failures are
							// only printed.
							if (Desktop.isDesktopSupported()) {
								Desktop.getDesktop().browse(event.getURL().toURI());
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}						
					}
					
				}
			});
            htmlPane.setContentType("text/html");
            htmlPane.setText(html);
            htmlPane.setEditable(false);
            frame.getContentPane().add(new JScrollPane(htmlPane));

            frame.setSize(400, 300);
            frame.setVisible(true);
        }
        
        /**
         * The image URL comes from the classpath; if the resource is missing, getResource returns
         * null and StringBuilder writes the text "null" into the src attribute.
         */
        public void showInst2() {
        	JFrame frame= new JFrame("Инструкция по исходным данным");
            String html= new StringBuilder().append("<html>Перед запуском вы можете отметить, какое количество строк, ")
            		.append("и начиная с какого по порядку сайта, следует просканировать (по умолчанию, 10 сайтов, начиная с первого в списке). ")
            		.append("Исходные данные формируются в виде создаваемого пользователем файла name.xls. ")
            		.append("Данные вносятся построчно, начиная со второй строки, в колонку A заносится &lt;порядковый номер сайта&gt;, ")
            		.append("в колонку B заносится &lt;название сайта&gt;, а в колонку C &lt;доменное имя сайта&gt; (без http:// и закрывающего/).")
            		.append(" Пример:")
            		.append("<br>")
            		.append("<img src=\"")
            		.append(getClass().getResource("/resources/b.jpg")).append("\" />")
            		.append("</html>").toString();
            JEditorPane htmlPane = new JEditorPane();
            htmlPane.setContentType("text/html");
            htmlPane.setText(html);
            htmlPane.setEditable(false);
            frame.getContentPane().add(new JScrollPane(htmlPane));

            frame.setSize(560, 400);
            frame.setVisible(true);
        }
        
        public void showInst3() {
        	JFrame frame= new JFrame("Инструкция по вводу данных");
            String html="<html>Таблицу следует заполнять по аналогии с заполнением excel-файла. " +
            		"Переход между ячейками можно осуществлять с помощью клавиши Tab. " +
            		"Как только будет заполнена последняя строка таблицы, необходимо добавить новую пустую строку. " +
            		"После этого для обработки данных воспользуйтесь кнопкой \"Обработать\".</html>";
            JEditorPane htmlPane = new JEditorPane();
            htmlPane.setContentType("text/html");
            htmlPane.setText(html);
            htmlPane.setEditable(false);
            frame.getContentPane().add(new JScrollPane(htmlPane));

            frame.setSize(400, 300);
            frame.setVisible(true);
        }
        
        /**
         * Opens an online entry window. The model starts with one empty row, the listener grows
         * it, and processButton writes every row but the last to an .xls file and hands it to
         * executeTask.
         */
        public void showTable() {
        	JFrame frame= new JFrame("Ввод данных в режиме on-line");
        	
        	String columnNames[] = { "Id", "Название учреждения", "Адрес сайта" };
        	
        	// Declared final so the anonymous listeners below can use the model and the table.
        	final DefaultTableModel model = new DefaultTableModel(columnNames, 1);
        	final JTable table = new JTable(model);
        	
        	// once the last row has both a name and an address, append a fresh empty row
        	model.addTableModelListener(new TableModelListener(){
				@Override
				public void tableChanged(TableModelEvent event) {
					// Only cell edits (UPDATE) are handled, so the row insert made here fires an
					// INSERT event and does not trigger itself again.
					if (event.getType()==TableModelEvent.UPDATE) {
						// Only columns 1 and 2 of the current last row are checked; Id is
						// optional. For example, with one row, filling both columns of row 0
						// inserts an empty row at index 1, and the model then holds two rows.
						// Whitespace-only text does not count.
						Object c1 = model.getValueAt(table.getRowCount()-1, 1);
						Object c2 = model.getValueAt(table.getRowCount()-1, 2);
						if (c1 != null && c1.toString().trim().length() > 0
								&& c2 != null && c2.toString().trim().length() > 0
								)
							model.insertRow(table.getRowCount(), new Object[0]);
					}
				}});
        	
        	JButton inst3Button= new JButton("Инструкция по вводу данных");
        	inst3Button.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					showInst3();
				}
        	});
        	
        	JButton processButton= new JButton("Обработать");
        	processButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The millisecond timestamp gives each click its own file in the working
					// directory; deleteOnExit removes it when the JVM exits normally.
					File file = new File("online_table" + System.currentTimeMillis() + ".xls");
					file.deleteOnExit();
					try {
						WritableWorkbook workbook1 = Workbook.createWorkbook(file);
						WritableSheet sheet1 = workbook1.createSheet("First Sheet", 0);
						Label column;	
						// Row 0 of the sheet holds the column names.
						for(int i = 0 ; i < model.getColumnCount(); i++){                  
		                    column = new Label(i , 0 , model.getColumnName(i)); 
		                    sheet1.addCell(column);
		                }
						 
						Label row;
						
						// the last row is always the empty one appended for input, so it is skipped
						for(int i = 0 ; i < model.getRowCount() - 1 ; i++){
		                    for(int j = 0 ; j < model.getColumnCount(); j++){
		                        Object value = model.getValueAt(i, j);
		                        // Model row i goes to sheet row i+1, below the header; null cells
		                        // become empty strings. For example, three model rows write rows 0
		                        // and 1 to sheet rows 1 and 2.
		                        row = new Label(j , i + 1 , value == null ? "" : value.toString());
		                        sheet1.addCell(row);
		                    }}
						// write must come before close; close finishes the file on disk.
						workbook1.write();
						workbook1.close();
						
						// Reached only after a successful write, so on an exception the entry
						// window stays open and no task starts.
						frame.dispose();
						executeTask(file);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (WriteException e) {
						e.printStackTrace();
					}}});
        	
            JScrollPane scrollPane = new JScrollPane(table);
            
            frame.getContentPane().add(scrollPane,  BorderLayout.CENTER);
            JPanel panel = new JPanel();
            panel.add(inst3Button);
            panel.add(processButton);
            frame.getContentPane().add(panel, BorderLayout.SOUTH);
            
            frame.setSize(500, 300);
            frame.setVisible(true);
        }
        
        public void executeTask(File file) {
        	// Mirrors the file route's reset so a stale result cannot be opened while the new run
        	// is going.
        	resultsButton.setEnabled(false);
    		progressBar.setValue(0);
		// Online data always runs with 1 and 1000 in the places the file route fills from the first
		// and count fields.
		ShowRating task = new ShowRating(file, user.getText(),key.getText(), 1, 1000);
		
	        // The listener is registered before execute, so no progress change is missed.
	        task.addPropertyChangeListener(this);
	        task.execute();
        }
        
	    @Override
	    public void propertyChange(PropertyChangeEvent evt) {
	        // All other property changes from the task are ignored.
	        if ("progress" == evt.getPropertyName() ) {
	            int progress = (Integer) evt.getNewValue();
	            progressBar.setValue(progress);
	        }
	    }
        
        @Override
        public void actionPerformed(ActionEvent e) {
        	// Sources are compared by reference against the fields set up in the constructor.
        	if (e.getSource()== openButton) {
        		int returnVal = fc.showOpenDialog(this);
 
    			// Cancel or a dialog error leaves the button, the bar and any earlier result
    			// unchanged.
    			if (returnVal == JFileChooser.APPROVE_OPTION) {
    				File file = fc.getSelectedFile();
    				
    				resultsButton.setEnabled(false);
    		        
    				progressBar.setValue(0);
    				// Non-numeric text in the first or count field makes parseInt throw here, and then
    				// no task is started.
    				ShowRating task = new ShowRating(file, user.getText(),key.getText(), Integer.parseInt(first.getText()),Integer.parseInt(count.getText()));
    				
    			        task.addPropertyChangeListener(this);
    			        task.execute();
    			    	
    			}
        	} else if (e.getSource()== resultsButton) {
        		try {
        			if (Desktop.isDesktopSupported()) {
        				// Opens lastResult with the system's default application for that file
        				// type; without desktop support a click does nothing.
        				Desktop.getDesktop().open(lastResult);
        			}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
        	} else if (e.getSource()== inst1Button) {
        		showInst1();
        	} else if (e.getSource()== inst2Button) {
        		showInst2();
        	} else if (e.getSource()== onlineButton) {
        		showTable();
        	}
        }
 
        /**
         * Create the GUI and show it.  For thread safety,
         * this method should be invoked from the
         * event dispatch thread.
         */
        private static void createAndShowGUI() {
            FileChooser frame = new FileChooser();
            // Closing the main window exits the JVM, which also runs the deleteOnExit cleanup of
            // the online tables.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            frame.setVisible(true);
        }
 
        public static void main(String[] args) {
 
            // Construction is queued onto the event dispatch thread instead of running on the main
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	// Set before any component exists, so the Metal look and feel draws plain
                	// rather than bold fonts.
                	UIManager.put("swing.boldMetal", Boolean.FALSE); 
                    createAndShowGUI();
                }
            });
        }
}
