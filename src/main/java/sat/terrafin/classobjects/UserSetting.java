/*
 * Mutable user preferences and stored credentials. updateUserSetting writes every field except
 * isTemperatureCelsius to the row with id 1.
 */
package sat.terrafin.classobjects;

public class UserSetting {
    public int distanceFilter;
    public int timeFilter;
    public int routePointShow;
    public int vesselTrackShow;
    public int remember;
    public String userName;
    public String userPassword;
    public int showTemp;
    public boolean isTemperatureCelsius;
    public int showStartupDialog;
}
