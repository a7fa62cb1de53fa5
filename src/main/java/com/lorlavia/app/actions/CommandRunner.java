/*
 * Starts the app's background commands through CommandService. Each runner builds one command or
 * request object from its arguments, passes it with the caller's ResultReceiver to
 * CommandService.execute, and returns the String that call gives back. The second group of methods
 * are aliases that forward to those runners, so several names reach the same command: runCommandE
 * and requestFirmwareCheck both fetch firmware, and runCommandN and requestLogout both upload the
 * profile. The class keeps no state and has only static methods, so calls can come in any order.
 */
package com.lorlavia.app.actions;

import android.os.ResultReceiver;

import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.commands.FirmwareFetchCommand;
import com.lorlavia.app.commands.FetchVocDataCommand;
import com.lorlavia.app.commands.SaveLocationDataCommand;
import com.lorlavia.app.commands.FetchNearestDataCommand;
import com.lorlavia.app.commands.FetchNewsCommand;
import com.lorlavia.app.commands.FetchWeatherCommand;
import com.lorlavia.app.commands.ProfileLoadCommand;
import com.lorlavia.app.commands.DeleteRecordCommand;
import com.lorlavia.app.commands.FirmwareUpdateCommand;
import com.lorlavia.app.commands.ProfileUploadCommand;
import com.lorlavia.app.request.ConstDataRequest;
import com.lorlavia.ble.UpdateDataHolder;

public class CommandRunner {
	/**
	 * Returns whatever String CommandService.execute yields for the command. Every runner below
	 * passes that value back unchanged, and results go to the given ResultReceiver.
	 */
	public static String runFetchFirmwareCommand(ResultReceiver result) {
		return CommandService.execute(new FirmwareFetchCommand(), result);
	}
    
    /**
     * The ADC value is set on the request before it is executed. runConstDataRequest sends the
     * same request type without calling setAdc.
     */
    public static String runConstDataRequestWithAdc(int value, ResultReceiver result) {
    	ConstDataRequest request = new ConstDataRequest();
    	request.setAdc(value);
    	return CommandService.execute(request, result);
    }

    public static String runConstDataRequest(ResultReceiver result) {
    	return CommandService.execute(new ConstDataRequest(), result);
    }
    
    /**
     * The feel value and the holder go to FirmwareUpdateCommand as they are; this method neither
     * checks nor copies them.
     */
    public static String runUpdateCommand(int feel, UpdateDataHolder holder, ResultReceiver result) {
    	return CommandService.execute(new FirmwareUpdateCommand(feel, holder), result);
    }
    
    /**
     * The two coordinate pairs reach the command in the order lat1, lng1, lat2, lng2, so callers
     * must keep each latitude next to its longitude.
     */
    public static String runSaveLocationDataCommand(final double lat1, final double lng1, final double lat2, final double lng2, ResultReceiver result) {
    	return CommandService.execute(new SaveLocationDataCommand(lat1, lng1, lat2, lng2), result);
    }
    
    public static String runFetchNearestDataCommand(double lat1, double lng1, ResultReceiver result) {
	    return CommandService.execute(new FetchNearestDataCommand(lat1, lng1), result);
    }

    public static String runFetchNewsCommand(ResultReceiver result) {
	    return CommandService.execute(new FetchNewsCommand(), result);
    }

    public static String runFetchWeatherCommand(double lat, double lon, ResultReceiver result) {
		return CommandService.execute(new FetchWeatherCommand(lat, lon), result);
    }

    public static String runProfileLoadCommand(ResultReceiver result) {
		return CommandService.execute(new ProfileLoadCommand(), result);
    }

    public static String runProfileUploadCommand(ResultReceiver result) {
		return CommandService.execute(new ProfileUploadCommand(), result);
    }

    /**
     * The news id is the only argument DeleteRecordCommand gets here.
     */
    public static String runDeleteRecordCommand(long newsId, ResultReceiver result) {
		return CommandService.execute(new DeleteRecordCommand(newsId), result);
    }

    /**
     * The second corner's longitude is named lon2 here, but it is passed by position, so only the
     * argument order matters.
     */
    public static String runFetchVocDataCommand(double lat1, double lng1, double lat2, double lon2, ResultReceiver result) {
		return CommandService.execute(new FetchVocDataCommand(lat1, lng1, lat2, lon2), result);
	}

	// Names the screens call the runners above by.

	public static String runCommandE(ResultReceiver result) {
		// Does the same work as requestFirmwareCheck.
		return runFetchFirmwareCommand(result);
	}

	public static String requestFirmwareCheck(ResultReceiver result) {
		return runFetchFirmwareCommand(result);
	}

	public static String runCommandC(ResultReceiver result) {
		// Sends the request without an ADC value, unlike runCommandCWithValue.
		return runConstDataRequest(result);
	}

	public static String runCommandCWithValue(int value, ResultReceiver result) {
		return runConstDataRequestWithAdc(value, result);
	}

	public static String runCommandK(ResultReceiver result) {
		return runProfileLoadCommand(result);
	}

	public static String runCommandN(ResultReceiver result) {
		return runProfileUploadCommand(result);
	}

	/**
	 * Before a signed-in user is logged out, the profile and settings are saved to the server.
	 */
	public static String requestLogout(ResultReceiver result) {
		// Only starts the profile upload through the same path as runCommandN; the result reaches
		// the caller through the receiver.
		return runProfileUploadCommand(result);
	}

	/**
	 * Forwards all four corner coordinates unchanged to the VOC data fetch.
	 */
	public static String runRectCommandF(double lat1, double lng1, double lat2, double lon2, ResultReceiver result) {
		return runFetchVocDataCommand(lat1, lng1, lat2, lon2, result);
	}

	/**
	 * Despite its name, this saves location data for the two corners rather than fetching
	 * anything.
	 */
	public static String runRectCommandG(double lat1, double lng1, double lat2, double lng2, ResultReceiver result) {
		return runSaveLocationDataCommand(lat1, lng1, lat2, lng2, result);
	}

	public static String requestNews(ResultReceiver result) {
		return runFetchNewsCommand(result);
	}

	public static String requestNearest(double lat, double lon, ResultReceiver result) {
		return runFetchNearestDataCommand(lat, lon, result);
	}

	public static String requestPollution(double lat, double lon, ResultReceiver result) {
		// A pollution request runs FetchWeatherCommand with the same latitude and longitude.
		return runFetchWeatherCommand(lat, lon, result);
	}

	public static String skipNews(long newsId, ResultReceiver result) {
		// The news id is passed on as the id of the record to delete.
		return runDeleteRecordCommand(newsId, result);
	}
}
