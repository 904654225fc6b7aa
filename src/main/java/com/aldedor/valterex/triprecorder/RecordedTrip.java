/*
 * A serializable record of one trip. It holds the start (vacated) and end (parked) coordinates and
 * timestamps, upload state, predicted vehicle strings, the zip path and the chosen vehicle type.
 * VEHICLE_TYPE maps each type to a display label and a drawable icon.
 */
package com.aldedor.valterex.triprecorder;

import android.annotation.SuppressLint;
import android.content.Context;

import com.aldedor.valterex.R;

import java.io.Serializable;

public class RecordedTrip implements Serializable {
	public double parkedLong, parkedLat, vacatedLong, vacatedLat;
	public boolean isUploaded;
	
	public int preferencesId;
	/**
	 * MultipartUtility sends vacatedTimeStamp as started_at and parkedTimeStamp as ended_at, both
	 * through timeToISO8601String.
	 */
	public long vacatedTimeStamp, parkedTimeStamp,  uploadedTimeStamp, duration;;
	public String zipFilePath, parkedPredictedVehicle, vacatedPredictedVehicle;
	
	public enum VEHICLE_TYPE{
		/**
		 * Upload sends name() as mode_of_transport, so renaming a constant changes the value sent.
		 * Serialized enums are also stored by name.
		 */
		NOT_MENTIONED, CAR,BUS,CAR_AS_PASSENGER,SUBWAY,TRAIN,TRAM,MOTORBIKE,CITY_TRAIN,BICYCLE,TRUCK,NOT_A_TRIP;
		@SuppressWarnings("deprecation")
		public String getUIName(Context context){
			String vehicleName = "";
			switch (this) {
			case NOT_MENTIONED:
				// NOT_MENTIONED and TRUCK use fixed English text, not string resources, so they
				// are not localized.
				vehicleName = "Not Mentioned";
				break;
			case CAR:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_CAR) ;
				break;
			case BUS:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_BUS) ;
				break;
			case CAR_AS_PASSENGER:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_CAR_AS_PASSENGER) ;				
				break;
			case SUBWAY:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_SUBWAY) ;				
				break;
			case TRAIN:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_TRAIN) ;				
				break;
			case TRAM:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_TRAM) ;				
				break;
			case MOTORBIKE:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_MOTORBIKE) ;				
				break;
			case CITY_TRAIN:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_CITY_TRAIN) ;				
				break;
			case BICYCLE:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_BICYCLE) ;				
				break;
			case TRUCK:
				vehicleName = "";
				vehicleName += "Truck" ;				
				break;
			case NOT_A_TRIP:
				vehicleName = "";
				vehicleName += context.getString(R.string.VEHICLE_NOT_A_TRIP) ;				
				break;
			default:
				// Every constant has its own case, so this default only applies to a constant
				// added without one.
				vehicleName = name().toLowerCase();
			} 
			return vehicleName;
		}
		@SuppressLint("DefaultLocale")
		public int getVehicleIcon(){
			// how_to is the fallback, which NOT_MENTIONED gets because it has no case.
			int icon = R.drawable.how_to;
			switch (this) { 
			case CAR: 
				icon = R.drawable.car;
				break;
			case BUS:
				icon = R.drawable.bus;
				break;
			case CAR_AS_PASSENGER: 
				// CAR_AS_PASSENGER shares the car icon.
				icon = R.drawable.car;
				break;//car_as_passenger
			case SUBWAY:
				icon = R.drawable.underground;
				break;
			case TRAIN:
				icon = R.drawable.railroad;
				break;
			case TRAM:
				icon = R.drawable.tram;
				break;
			case MOTORBIKE:
				icon = R.drawable.motobike;
				break;
			case CITY_TRAIN:
				icon = R.drawable.citytrain;
				break;
			case BICYCLE:
				icon = R.drawable.bike;
				break;
			case TRUCK:
				icon = R.drawable.truck;
				break;
			case NOT_A_TRIP:
				icon = R.drawable.none;
				break;
			default:
				 
			}
			return icon;
		}
	};
	public VEHICLE_TYPE vehicle_type = VEHICLE_TYPE.NOT_MENTIONED; // Used 'mode_of_transport' in backend.
	/**
	 * When true, the upload sends an empty archive_file_name instead of the trip's file name.
	 */
	public boolean isSTMPOnly;

}
