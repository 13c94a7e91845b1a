/*
 * Downloads the chart configuration XML, parses it with DOM, and maps each Category element under
 * TerrafinConfig/ChartCategories to a Category with its name, code and path. Results are appended
 * to a field list that is itself returned, so repeated calls add to the same list. An exception
 * during fetch or parse is printed and the partial list is returned.
 */
package sat.terrafin.webparser;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sat.terrafin.classobjects.Category;

public class CategoryParser {
	
	private ArrayList<Category> categoriesList = new ArrayList<Category>();
	
	public CategoryParser(Context context) {
		
	}
	
	public ArrayList<Category> getCategoryList() {
        String url = "https://www.seacharts.example/sstview/ChartConf/ChartConfigApp.xml";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String xmlString = EntityUtils.toString(httpResponse.getEntity());
			
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlString));
            Document xmlDoc = db.parse(inStream); 
            
            xmlDoc.getDocumentElement().normalize();
            // Walks to the first TerrafinConfig, then its first ChartCategories, then every
            // Category below it; if a level is missing, item(0) yields null and the exception that
            // follows leaves the list unchanged.
            NodeList categoryNodeList = ((Element)((Element)(xmlDoc.getElementsByTagName("TerrafinConfig").item(0))).getElementsByTagName("ChartCategories").item(0)).getElementsByTagName("Category");
            int categoryNodeListLength = categoryNodeList.getLength();
            for (int i = 0; i < categoryNodeListLength; i++) {
            	Category category = new Category();
            	Element categoryElement = (Element)categoryNodeList.item(i);
            	category.categoryName = categoryElement.getAttribute("Name");
            	category.categoryCode = categoryElement.getAttribute("Code");
            	// Missing attributes come back from getAttribute as empty strings rather than
            	// null.
            	category.categoryPath = categoryElement.getAttribute("Path");
            	categoriesList.add(category);
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        Log.i("CategoryParser", "got "+ categoriesList.size() + " categories from web");
		return categoriesList;
	}

}
