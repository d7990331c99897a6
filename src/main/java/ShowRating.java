import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.swing.SwingWorker;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ShowRating extends SwingWorker<Void, Void> {
    
    //По количеству страниц
    public static final String YA_PAGES = "http://yandex.ru/yandsearch?text=site:"; 
    public static final String YA_PAGES_KEY = "http://xmlsearch.yandex.ru/xmlsearch?site="; 
    public static final String YA_LINKS_BEGIN = "http://yandex.ru/yandsearch?text=link=\""; 
    public static final String YA_LINKS_BEGIN_KEY = "http://xmlsearch.yandex.ru/xmlsearch?text=\"http://"; 
    public static final String YA_LINKS_END = "/*\"&noreask=1"; 
    public static final String YA_DOC_BEGIN = "http://yandex.ru/yandsearch?text=site:"; 
    public static final String YA_DOC_BEGIN_KEY = "http://xmlsearch.yandex.ru/xmlsearch?text=site:"; 
    public static final String YA_DOC_END = "+%26+%28mime%3Apdf+%7C+mime%3Appt+%7C+mime%3Adoc+%7C+mime%3Adocx+%7C+mime%3Apptx+%7C+mime%3Aodt+%7C+mime%3Aodp%29"; 
    
    public static final String G_PAGES_BEGIN = "http://www.google.ru/search?hl=ru&q=site:"; 
    public static final String G_PAGES_END = "&newwindow=1&filter=0";
    public static final String G_LINKS_BEGIN = "http://www.google.ru/search?hl=ru&q=link:"; 
    public static final String G_LINKS_END = "&newwindow=1&filter=0"; 
    public static final String G_DOC_BEGIN = "http://www.google.ru/search?hl=ru&q=site:"; 
    public static final String G_DOC_END = "+filetype%3Apdf+OR+filetype%3Appt+OR+filetype%3Adoc+OR+filetype%3Aps+OR+filetype%3Adocx+OR+filetype%3Apptx+OR+filetype%3Aodp+OR+filetype%3Aodt&newwindow=1&filter=0";
    public static final String G_SCHOLAR = "http://scholar.google.ru/scholar?as_vis=1&q=site:";
    
    public static final int YA_PAGES_ = 3;
    public static final int G_PAGES_ = 4;
    public static final int YA_LINKS_ = 5;
    public static final int G_LINKS_ = 6;
    public static final int YA_DOC_ =7;
    public static final int G_DOC_ =8;
    public static final int G_SCHOLAR_ =9;
    
    public static String user;
    public static String key;
    public static File rating;
    public File newfile; 
    public int first = 1;
    public int count = 100;
    
    //Конструирование
    ShowRating(File f, String us, String k, int firstRow, int rowCount) {
        user = us;
        key = k;
        rating = f;
        first = firstRow;
        count = rowCount;
    } 
        
    //Actual work
    @Override
    protected Void doInBackground() throws Exception{
        setProgress(0);    
        
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8888");
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "8888");    
      
        newfile = new File(rating.getPath().replace(".xls", "") + System.currentTimeMillis() + ".xls");
        
        try {
            Workbook  workbook = Workbook.getWorkbook(rating);
            Sheet  sheetRating = workbook.getSheet(0);
            int topDomains = Math.min(sheetRating.getRows() - first, count);
            System.out.println(topDomains);
            FileChooser.progressBar.setMaximum(100);
            String[] domains = new String[topDomains];
                for (int i = 0; i < topDomains; i++) {
                        Cell cell = sheetRating.getCell(2, first + i);
                        System.out.println(cell.getContents());
                        domains[i] = cell.getContents();
                }
            WritableWorkbook workbook2 = Workbook.createWorkbook(newfile, workbook);

            WritableSheet sheetRating2 = workbook2.getSheet(0);

            Label yandexStat = new Label(YA_PAGES_, 0, "S-size по Yandex");
            Label googleStat = new Label(G_PAGES_, 0, "S-size по Google");
            Label yandexLinks = new Label(YA_LINKS_, 0, "V-visibility по Yandex");
            Label googleLinks = new Label(G_LINKS_, 0, "V-visibility по Google");
            Label yandexDoc = new Label(YA_DOC_, 0, "R-rich files по Yandex");
            Label googleDoc = new Label(G_DOC_, 0, "R-rich files по Google");
            Label googleScholar = new Label(G_SCHOLAR_, 0, "Sc-scholarity по GoogleScholar");
            Label date = new Label(10, 0, "Дата проведения подсчетов");
            sheetRating2.addCell(yandexStat);
            sheetRating2.addCell(googleStat);
            sheetRating2.addCell(yandexLinks);
            sheetRating2.addCell(googleLinks);
            sheetRating2.addCell(yandexDoc);
            sheetRating2.addCell(googleDoc);
            sheetRating2.addCell(googleScholar);
            sheetRating2.addCell(date);
            for (int i = 0; i < topDomains; i++) {
                String currentDomain = domains[i]; 
                Number yandexStatDomain = new Number(YA_PAGES_, first + i, exploreSE(YA_PAGES_KEY + currentDomain+ "&user=" + user + "&key=" + key, YA_PAGES_));
                sheetRating2.addCell(yandexStatDomain);
                Number googleStatDomain = new Number(G_PAGES_, first + i, exploreSE(G_PAGES_BEGIN + currentDomain + G_PAGES_END, G_PAGES_));
                sheetRating2.addCell(googleStatDomain);
                Number yandexLinksDomain = new Number(YA_LINKS_, first + i, exploreSE(YA_LINKS_BEGIN_KEY + currentDomain + YA_LINKS_END + "&user=" + user + "&key=" + key, YA_LINKS_));
                sheetRating2.addCell(yandexLinksDomain);
                Number googleLinksDomain = new Number(G_LINKS_,first + i,  exploreSE(G_LINKS_BEGIN + currentDomain + G_LINKS_END, G_LINKS_));
                sheetRating2.addCell(googleLinksDomain);
                Number yandexDocDomain = new Number(YA_DOC_, first + i, exploreSE(YA_DOC_BEGIN_KEY + currentDomain + YA_DOC_END + "&user=" + user + "&key=" + key, YA_DOC_));
                sheetRating2.addCell(yandexDocDomain);
                Number googleDocDomain = new Number(G_DOC_, first + i, exploreSE(G_DOC_BEGIN + currentDomain + G_DOC_END, G_DOC_));
                sheetRating2.addCell(googleDocDomain);
                Number googleScholarDomain = new Number(G_SCHOLAR_, first + i, exploreSE(G_SCHOLAR + currentDomain, G_SCHOLAR_));
                sheetRating2.addCell(googleScholarDomain);
                Random randomGenerator = new Random();    
                Thread.sleep(1000 * (1 + randomGenerator.nextInt(3)) * 30); //приостановка запросов 30, 60 или 90 сек
                setProgress(100 * (i + 1) / topDomains);
                System.out.println(i + 1);
            }  
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            Label dateValue = new Label(10, first, sdf.format(new Date(System.currentTimeMillis())));
            sheetRating2.addCell(dateValue);
            workbook2.write(); 
            workbook2.close();
            workbook.close();
            return null;     
      
        } catch (IOException e) {
          System.out.println("Connection exception (probably unavailable hidemyass server)");
        } catch (BiffException e) {
          e.printStackTrace();
          System.out.println("2");
        } catch (RowsExceededException e) {
          e.printStackTrace();
          System.out.println("3");
        } catch (WriteException e) {
          e.printStackTrace();
          System.out.println("4");
        }
        newfile = null;
        return null;
            
       }
        
    //Метод окончания фоновой операции
    @Override
    public void done() {
        Toolkit.getDefaultToolkit().beep();
        if (newfile == null || newfile.length() == 0)
            return;
        FileChooser.setLastResult(newfile);
    }

    public static int exploreSE(String url, int oper) throws IOException {
        String error = "";
        boolean anonymized = oper > 100;
        try {
            Document doc;
            if (anonymized) {
                oper -= 100;
                System.out.println(url);
                Connection.Response res = Jsoup.connect("http://hidemyass.com/process.php")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31")
                        .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .header("Content-Type","application/x-www-form-urlencoded")
                        .header("Cache-Control","max-age=0")
                        .header("Origin","http://hidemyass.com")
                        .header("Referer","http://hidemyass.com/")
                        .header("Accept-Encoding","gzip,deflate,sdch")
                        .data("u", url, "ssl", "1","server", "0",  "obfuscation", "1")
                        .followRedirects(false)
                        .method(Connection.Method.POST)
                        .execute();
                res = Jsoup.connect(res.header("Location"))
                        .header("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .timeout(20000)
                        .method(Connection.Method.GET)
                        .followRedirects(false)
                        .execute();
                res = Jsoup.connect(res.header("Location"))
                        .header("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .timeout(20000)
                        .method(Connection.Method.GET)
                        .followRedirects(false)
                        .execute();
                if (res.hasHeader("Location"))
                    throw new IOException();
                doc = res.parse();
            } else {
                System.out.println(url);
                Random randomGenerator = new Random();
                String[] userAgents = {
                 "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1468.0 Safari/537.36",
                 "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:24.0) Gecko/20100101 Firefox/24.0",
                 "Mozilla/5.0 (Windows; U; MSIE 9.0; WIndows NT 9.0; en-US))",
                 "Opera/9.80 (Windows NT 6.1; U; ru) Presto/2.8.131 Version/11.10",
                 "Mozilla/5.0 (Macintosh; I; Intel Mac OS X 10_6_7; ru-ru) AppleWebKit/534.31+ (KHTML, like Gecko) Version/5.0.5 Safari/533.21.1",
                 "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.110 Safari/537.36"};
                String userAgent = userAgents[randomGenerator.nextInt(userAgents.length)];
                System.out.println(userAgent);
                doc = Jsoup.connect(url).header("User-Agent", userAgent).timeout(10000).get();
            }
            Element stat;
            switch(oper) {
                case YA_PAGES_: stat = doc.select("found[priority*=phrase]").first(); break;
                case G_PAGES_: stat = doc.getElementById("resultStats"); break;
                case YA_LINKS_: stat = doc.select("found[priority*=phrase]").first(); break;
                case G_LINKS_: stat = doc.getElementById("resultStats"); break;
                case YA_DOC_: stat = doc.select("found[priority*=phrase]").first(); break;
                case G_DOC_: stat = doc.getElementById("resultStats"); break;
                case G_SCHOLAR_: stat = doc.getElementById("gs_ab_md"); break;
                default: stat = null;
            }    
            if (stat == null) 
                return 0;
            else
                System.out.println(stat.text());
            int result = 0;
            try {
                result = Integer.parseInt(stat.text().replace("Нашлось","").replace("Нашлась","").replace("Нашёлся","").replace("Нашлись","")
                        .replace("ответ","").replace("тыс.","000").replace("Результатов: примерно ","").replace("Результатов: ","")
                        .replaceAll("\\(.+\\)","").replace("Найдено","").replace("документов","").replace("ов","").replace("а","").replaceAll("[ \u00a0]", ""));
            } catch (NumberFormatException e) {
                System.out.println("Number format exception : " + error);
                if ((oper == YA_PAGES_ || oper == YA_LINKS_ || oper == YA_DOC_) && !doc.getElementsByTag("error").isEmpty()) {
                    error=doc.getElementsByTag("error").first().attr("code");
                    if (error.equals("32")) {
                        return result;
                    }
                    if (error.equals("15")) {
                        return result;
                    }
                }
                return result;
            }
            return result;
        } catch (IOException e) {
            System.out.println("Connection error:" + e.getMessage());
            if (anonymized)
                throw e;
            return exploreSE(url, oper +100);
        }    
    }
}
