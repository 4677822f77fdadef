/*
 * Maps a region number to its bounding box, for callers that then test a location with
 * LocationBorders.inBorders.
 */
package com.sysato.radar.utils;

public class LocationChecker {

	public LocationChecker() {

	}
	
	/*
	 * Returns position and the borders for each region for NiederschlagsPlayer-App
	 */
	public static LocationBorders getLocation(int position) {
		LocationBorders loc;
		// Positions 1 to 17 each give a fixed box in degrees, ordered as west longitude, south
		// latitude, east longitude, north latitude. That order matches the fields inBorders
		// compares with getLongitude and getLatitude.
		switch (position) {
		case 1:
			loc = new LocationBorders(4.5898225117945, 47.145930641701, 16.313919637018, 55.057374701435);
			break;
		case 2:
			loc = new LocationBorders(7.3927839246093, 47.499885620157, 10.610433398067, 49.791374932821);
			break;
		case 3:
			loc = new LocationBorders(8.977158080188, 47.169867431781, 13.835042708285, 50.611569942002);
			break;
		case 4:
			loc = new LocationBorders(13.088209732309, 52.282482577204, 13.760610553918, 52.723757186389);
			break;
		case 5:
			loc = new LocationBorders(11.268166444693, 51.293288668584, 14.764710501183, 53.590500744917);
			break;
		case 6:
			loc = new LocationBorders(8.2629639600658, 53.001559228845, 9.2014414945897, 53.60616641638);
			break;
		case 7:
			loc = new LocationBorders(9.7255205919916, 53.369766810827, 10.325550286019, 53.753996614588);
			break;	
		case 8:
			loc = new LocationBorders(7.3308988305327, 49.360842307428, 10.67628718537, 51.654049606631);
			break;
		case 9:
			loc = new LocationBorders(10.593246085604, 52.665484072093, 14.412279950238, 55.091815533734);
			break;
		case 10:
			loc = new LocationBorders(6.6545841239076, 50.94629097713, 11.597698140017, 54.183853338733);
			break;
		case 11:
			loc = new LocationBorders(5.8659988131381, 50.204175317189, 9.4476584860756, 52.612108953626);
			break;
		case 12:
			loc = new LocationBorders(5.8687607463622, 48.936660428805, 8.7570745734199, 50.940443571135);
			break;
		case 13:
			loc = new LocationBorders(6.3584695643372, 49.004895007458, 7.4034901077957, 49.738501925292);
			break;
		case 14:
			loc = new LocationBorders(11.872308168332, 49.834271953214, 15.037743335675, 51.985631582729);
			break;
		case 15:
			loc = new LocationBorders(10.265689421128, 50.90634316063, 13.482346203529, 53.042131603267);
			break;
		case 16:
			loc = new LocationBorders(7.8685145619737, 53.104047480508, 11.313203782173, 55.276351396062);
			break;
		case 17:
			loc = new LocationBorders(9.8778443239011, 49.968956341880, 12.653196404780, 51.855216298802);
			break;
		// Any other position, including 0 and negatives, gets an all-zero box. No value is both
		// strictly above and strictly below 0, so inBorders returns false for every location.
		// Callers therefore never get null back.
		default:
			loc = new LocationBorders(0.0, 0.0, 0.0, 0.0);
		}
		return loc;
	}
}
