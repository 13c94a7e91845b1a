/*
 * Checks the four web parsers against the chart service over HTTPS, using the host names in the
 * code. Each parser is built on the Robolectric application and returns lists of the classobjects
 * types; the expected counts and fields come from the service's data folder. The service is
 * started once for the whole class.
 */
package sat.terrafin.webparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sat.terrafin.StandIn;
import sat.terrafin.classobjects.Area;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;

/** The parsers read the chart service (its stand-in) over HTTPS by the host names in the code. */
@RunWith(RobolectricTestRunner.class)
public class WebParsersTest {

	/**
	 * Runs once before any test, since every parser call below reaches the service.
	 */
	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Test
	public void categoriesComeWithCodeAndPath() {
		ArrayList<Category> categories = new CategoryParser(RuntimeEnvironment.getApplication()).getCategoryList();
		assertEquals(3, categories.size());
		assertEquals("SST", categories.get(0).categoryName);
		assertEquals("1", categories.get(0).categoryCode);
		assertEquals("sstcharts/", categories.get(0).categoryPath);
	}

	@Test
	public void areasHoldTheirZonesAndOptionalNote() {
		ArrayList<Area> areas = new AreaParser(RuntimeEnvironment.getApplication()).getAreaList();
		assertEquals(2, areas.size());
		assertEquals("NATL", areas.get(0).areaCode);
		assertEquals("New England and the Gulf Stream", areas.get(0).note);
		// An area without a note gives null, not an empty string.
		assertEquals(null, areas.get(1).note);
		assertEquals("FK", areas.get(1).zonesList.get(1).zoneCode);
	}

	@Test
	public void allZonesAndOneCategorysZonesWithRegionBounds() {
		// null asks for every zone and "1", the SST categoryCode, for that category's zones only:
		// 4 against 3.
		ArrayList<Zone> all = new ZoneRegionParser(RuntimeEnvironment.getApplication()).getZoneList(null);
		ArrayList<Zone> sst = new ZoneRegionParser(RuntimeEnvironment.getApplication()).getZoneList("1");
		assertEquals(4, all.size());
		assertEquals(3, sst.size());
		Region gulfOfMaine = sst.get(0).regionsList.get(0);
		assertEquals("NE", sst.get(0).zoneCode);
		assertEquals("GOM1", gulfOfMaine.regionCode);
		// Region bounds stay in the service's units (2670, not degrees), and a delta of 0 demands
		// exact values.
		assertEquals(2670, gulfOfMaine.jsHiLat, 0);
		assertEquals(-4260, gulfOfMaine.jsLoLon, 0);
		assertEquals(400, gulfOfMaine.jsChartWidth, 0);
		// categories is an array of codes; this region's second entry is "2".
		assertEquals("2", gulfOfMaine.categories[1]);
	}

	@Test
	public void aCategoryWithNoZoneFileGivesAnEmptyList() {
		// Category "2" has no zone file, and the parser gives an empty list rather than null or an
		// exception.
		assertTrue(new ZoneRegionParser(RuntimeEnvironment.getApplication()).getZoneList("2").isEmpty());
	}

	@Test
	public void chartListOfARegion() {
		ArrayList<ImageData> images = new ChartDataParser(RuntimeEnvironment.getApplication()).getImageList(
				"https://www.seachart.example/sstview/getCharts.php?path=sstcharts/&zone=NE&region=GOM1&cat=1");
		assertEquals(3, images.size());
		assertEquals("GOM1_261214_0730a_NE_noaa19_3.png", images.get(0).imageName);
		assertTrue(new ChartDataParser(RuntimeEnvironment.getApplication()).getImageList(
				"https://www.seachart.example/sstview/getCharts.php?path=sstcharts/&zone=FK&region=DT1&cat=1").isEmpty());
	}
}
