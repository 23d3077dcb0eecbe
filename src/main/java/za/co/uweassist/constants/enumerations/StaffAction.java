package za.co.uweassist.constants.enumerations;

/**
 * What a StaffUpdate consumer does.
 */
public enum StaffAction
{
	DeleteStaff,
	ResetAllStaffChecksums,
	ResetStaffChecksums
}
