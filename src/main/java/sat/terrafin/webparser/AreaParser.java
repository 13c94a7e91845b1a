/*
 * Downloads an XML list of chart areas over HTTP, parses it with DOM, and turns each Area element
 * and its nested Zone elements into Area objects that hold Zone lists. The single method fetches,
 * parses and maps in one pass. It appends the results to a list held in a field, so every call
 * adds to and returns that same list. Any network or parsing exception is printed, and whatever
 * was added before it is returned.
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

import sat.terrafin.classobjects.Area;
import sat.terrafin.classobjects.Zone;

/**
 * This class fetches WX Area data from XML file from the web server.
 *
 * @see Area
 */
public class AreaParser {
    private final String TAG = "AreaParser";
    /**
     * Accumulates across calls to getAreaList and is returned directly, not as a copy.
     */
    private ArrayList<Area> areasList = new ArrayList<>();

    public AreaParser(Context context) {
    }

    /**
     * Fetches the list of WX Areas from the web server. See the class data structure for results.
     *
     * @return ArrayList of Area Objects.
     * @see Area
     */
    public ArrayList<Area> getAreaList() {
        String url = "https://www.seacharts.example/sstview/ChartConf/ChartAreas.xml";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            // Blocking request made on the calling thread; the whole body is then read into a
            // string.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            String xmlString = EntityUtils.toString(httpResponse.getEntity());

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(xmlString));
            Document xmlDoc = db.parse(inStream);

            xmlDoc.getDocumentElement().normalize();
            // Takes the first TerrafinAreas element and every Area beneath it at any depth; if no
            // TerrafinAreas exists, item(0) is null and the exception that follows ends parsing
            // with nothing added.
            NodeList areaNodeList = ((Element) xmlDoc.getElementsByTagName("TerrafinAreas").item(0)).getElementsByTagName("Area");
            int areaNodeListLength = areaNodeList.getLength();
            Log.i(TAG, "areaNodeList length: " + areaNodeListLength);
            for (int i = 0; i < areaNodeListLength; i++) {
                Area area = new Area();
                Element areaElement = (Element) areaNodeList.item(i);
                area.areaName = areaElement.getAttribute("Name");
                area.areaCode = areaElement.getAttribute("Code");
                // Note is read only when an area carries more than two attributes, e.g. Name, Code
                // and Note gives 3; with two, note keeps its default.
                if (areaElement.getAttributes().getLength() > 2) {
                    area.note = areaElement.getAttribute("Note");
                }
                area.zonesList = new ArrayList<>();
                // Matches Zone elements at any depth below this area, not only direct children.
                NodeList zonesNodeList = areaElement.getElementsByTagName("Zone");
                int zonesNodeListLength = zonesNodeList.getLength();
                Log.i(TAG, "area " + area.areaName + " has zonesNodeList length: " + zonesNodeListLength);
                for (int j = 0; j < zonesNodeListLength; j++) {
                    Zone zone = new Zone();
                    Element zoneElement = (Element) zonesNodeList.item(j);
                    zone.zoneName = zoneElement.getAttribute("Name");
                    zone.zoneCode = zoneElement.getAttribute("Code");
                    area.zonesList.add(zone);
                }
                areasList.add(area);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "got " + areasList.size() + " areas from web");
        return areasList;
    }

}
