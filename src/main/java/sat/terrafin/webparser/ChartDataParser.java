/*
 * Fetches a JSON array from the given URL and stores the "image" string of each element in an
 * ImageData object. These objects are appended to a field list, which is returned as is.
 */
package sat.terrafin.webparser;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import sat.terrafin.classobjects.ImageData;

public class ChartDataParser {
	private ArrayList<ImageData> imageList = new ArrayList<ImageData>();
	
	public ChartDataParser(Context context) {		
	}
	
	public ArrayList<ImageData> getImageList(String url) {
	
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String jsonString = EntityUtils.toString(httpResponse.getEntity());
			// The body must be a top-level JSON array; an element lacking "image" throws and stops
			// the loop, and the images read so far are returned.
			JSONArray jsonArray = new JSONArray(jsonString);
			int jArrayLength = jsonArray.length();
			for (int i = 0; i < jArrayLength; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				ImageData imageData = new ImageData();
				imageData.imageName = jsonObject.getString("image");
				imageList.add(imageData);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imageList;
	}

}
