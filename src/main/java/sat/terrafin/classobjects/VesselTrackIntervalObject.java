/*
 * Pairs an interval label with a selection flag. Only the flag can change after construction,
 * through setSelected.
 */
package sat.terrafin.classobjects;

public class VesselTrackIntervalObject {
	String interval;
	boolean isSelected;
	
	public VesselTrackIntervalObject(String interval, boolean isSelected){
		this.interval = interval;
		this.isSelected = isSelected;
	}
	
	public String getInterval(){
		return this.interval;
	}
	
	public boolean isSelected(){
		return this.isSelected;
	}
	
	public void setSelected(boolean isSelected){
		this.isSelected = isSelected;
	}
}
