/*
 * Shared numeric status codes: 0 is success, 1 to 4 are errors and 11 to 15 are failures.
 */
package kf.epf;

public interface IConstants {

	int STATUS_SUCCESS = 0;
	int STATUS_ERROR = 1;
	int STATUS_ERROR_INTERNAL = 2;
	int STATUS_ERROR_IO = 3;
	int STATUS_ERROR_ILLEGALDETECTED = 4;
	
	int STATUS_FAILURE = 11;
	int STATUS_FAILURE_PASSCHANGED = 12;
	int STATUS_FAILURE_TARGETAWAY = 13;
	int STATUS_FAILURE_ALREADYLOGIN = 14;
	int STATUS_FAILURE_VERSION = 15;
	
}
