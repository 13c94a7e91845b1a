/*
 * Downloads a zones XML file, walks its DOM tree depth-first, and builds Zone objects that each
 * hold the Region objects following them. getZoneList fetches and parses the file. visit recurses
 * over every node, and readZoneOrRegion maps each node that has attributes. The shared zoneObj
 * field links each region to the most recently read zone, so a region relies on its zone appearing
 * earlier in document order. Results accumulate in a field list returned to the caller; exceptions
 * are printed and the partial list is returned.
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
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;

public class ZoneRegionParser {
	
	private ArrayList<Zone> zoneList = new ArrayList<Zone>();
	/**
	 * Zone currently receiving regions; replaced each time a Zone node is read.
	 */
	Zone zoneObj;
	
	public ZoneRegionParser(Context context) {
		
	}
	
	public void visit(Node node, int level) 
    {   	
    	NodeList childNodes = node.getChildNodes(); 	
    	
    	int length = childNodes.getLength();

    	for(int i=0; i< length ; i++)
    	{
    		// Text and other attribute-less nodes are not mapped but are still descended into
    		// below.
    		if(childNodes.item(i).hasAttributes())
    		{
    			readZoneOrRegion(childNodes.item(i));
    		}	
    		visit(childNodes.item(i), level+1);  
    	}
    }
	
	private void readZoneOrRegion(Node node) 
	{
		NamedNodeMap attribs = node.getAttributes();
		
		// Any node with exactly three attributes is skipped, whatever its name, though visit still
		// walks its children.
		if(attribs.getLength() == 3)
		{
			Log.e("skiping node", node.getNodeName());
			return;
		}
		
		// The Zone check is case-sensitive, while the region check below ignores case.
		if(node.getNodeName().equals("Zone"))
		{
			zoneObj = new Zone();
			zoneObj.regionsList = new ArrayList<Region>();
			for(int i=0; i<attribs.getLength(); i++)
			{
				Attr a = (Attr)attribs.item(i);
				if(a.getName().equals("Name"))
				{
					zoneObj.zoneName = a.getValue();
				} else if(a.getName().equals("Code")) {
					zoneObj.zoneCode = a.getValue();
				}
			}
			zoneList.add(zoneObj);
		} else if(node.getNodeName().equalsIgnoreCase("region")) {
			Region region = new Region();
			for(int i=0; i<attribs.getLength(); i++)
			{
				Attr a = (Attr)attribs.item(i);
				if(a.getName().equals("Name"))
				{
					region.regionName = a.getValue();
				} else if(a.getName().equals("Code")) {
					region.regionCode = a.getValue();
				} else if(a.getName().equals("jsHiLat")) {
					// Double.valueOf throws on a non-numeric value, which ends the whole walk;
					// getZoneList catches it.
					region.jsHiLat = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsLoLat")) {
					region.jsLoLat = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsHiLon")) {
					region.jsHiLon = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsLoLon")) {
					region.jsLoLon = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsMagVar")) {
					region.jsMagVar = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsxFix")) {
					region.jsxFix = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsChartHeight")) {
					region.jsChartHeight = Double.valueOf(a.getValue());
				} else if(a.getName().equals("jsChartWidth")) {
					region.jsChartWidth = Double.valueOf(a.getValue());
				} else if(a.getName().equals("Categories")) {
					// Splits on commas without trimming, e.g. "A, B" gives "A" and " B".
					region.categories = a.getValue().split(",");
				}
			}
			
			zoneObj.regionsList.add(region);
		}
	}
	
	public ArrayList<Zone> getZoneList(String zoneCode) {
		try {
			String url = "https://www.seacharts.example/sstview/ChartConf/ChartZonesApp.xml"; // initialize to return All zones if no zoneCode is passed.
			// A code such as X selects the file ChartZonesApp_X.xml; null keeps the all-zones
			// file.
			if (zoneCode != null) {url = "https://www.seacharts.example/sstview/ChartConf/ChartZonesApp_"+zoneCode+".xml";}
			Log.i("ZoneRegionParser", "Url: " + url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String xmlString = EntityUtils.toString(httpResponse.getEntity());			
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource inStream = new InputSource();	
			inStream.setCharacterStream(new StringReader(xmlString));
            Document xmlDoc = db.parse(inStream); 			
            xmlDoc.getDocumentElement().normalize();
            visit(xmlDoc, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zoneList;
	}
	
	

}
