/*
 * Holds run-time configuration settings as boxed Integer fields, each exposed through a plain
 * getter and setter pair with no validation and no defaults. Every field starts null after the
 * no-argument constructor, so a setting stays null until its setter runs. Callers that unbox a
 * getter result into an int get a NullPointerException for any setting that was never set. The
 * fields form an app-review group and an upgrade group, and nothing in the class links one field
 * to another.
 */
package com.milavio.data;

/**
 * A configuration file is for app's run-time configuration variables.
 */
public class ConfigurationFile {

	/**
	 * The empty constructor creates the object before any setter is called and gives no field a
	 * value.
	 */
	public ConfigurationFile() {}

    // "App Review" & related configuration
	private Integer appReviewIntervalContacts;
	private Integer appReviewIntervalDialer;
	private Integer appReviewIntervalBackup;
	private Integer appReviewIntervalMerge;
	private Integer appReviewResetVersion;		// configuration version of "App Review" counters
	/**
	 * updateInterval is declared with the app-review group, but no code here ties it to the other
	 * counters.
	 */
	private Integer updateInterval;

    // "Upgrade Premium" configuration
	private Integer maxExportDropbox;	// Max # of contacts exported to Drop Box
    private Integer maxExportEmail;		// Max # of contacts exported to email
    private Integer maxManualMerge;		// Max # of manual contact merges
    private Integer maxFreeDeletions;	// Max # of free contacts deletions
    private Integer maxFreeMerges;		// Max # of free contact merges
    /**
     * These are boxed Integer rather than int, so an unset value stays null and can be told apart
     * from zero.
     */
    private Integer upgradeProIntervalDays;
    private Integer upgradeProReminder;
    
    
    /**
     * Each getter returns the stored reference directly, so null means the setting was never
     * supplied.
     */
    public Integer getAppReviewIntervalBackup() {
		return appReviewIntervalBackup;
	}

	/**
	 * Each setter accepts null and any value, including zero or negatives, without range checks.
	 */
	public void setAppReviewIntervalBackup(Integer appReviewIntervalBackup) {
		this.appReviewIntervalBackup = appReviewIntervalBackup;
	}

	public Integer getAppReviewIntervalContacts() {
		return appReviewIntervalContacts;
	}

	public void setAppReviewIntervalContacts(Integer appReviewIntervalContacts) {
		this.appReviewIntervalContacts = appReviewIntervalContacts;
	}

	public Integer getAppReviewIntervalDialer() {
		return appReviewIntervalDialer;
	}

	public void setAppReviewIntervalDialer(Integer appReviewIntervalDialer) {
		this.appReviewIntervalDialer = appReviewIntervalDialer;
	}
	
	
	public Integer getAppReviewIntervalMerge() {
		return appReviewIntervalMerge;
	}

	public void setAppReviewIntervalMerge(Integer appReviewIntervalMerge) {
		this.appReviewIntervalMerge = appReviewIntervalMerge;
	}

	public Integer getAppReviewResetVersion() {
		return appReviewResetVersion;
	}

	/**
	 * appReviewResetVersion is stored as given, and nothing in this class compares it against
	 * another value.
	 */
	public void setAppReviewResetVersion(Integer appReviewResetVersion) {
		this.appReviewResetVersion = appReviewResetVersion;
	}

	public Integer getMaxExportDropbox() {
        return maxExportDropbox;
    }

    public void setMaxExportDropbox(Integer maxExportDropbox) {
        this.maxExportDropbox = maxExportDropbox;
    }

    public Integer getMaxExportEmail() {
        return maxExportEmail;
    }

    public void setMaxExportEmail(Integer maxExportEmail) {
        this.maxExportEmail = maxExportEmail;
    }

    public Integer getMaxManualMerge() {
        return maxManualMerge;
    }

    public void setMaxManualMerge(Integer maxManualMerge) {
        this.maxManualMerge = maxManualMerge;
    }

    public Integer getMaxFreeDeletions() {
        return maxFreeDeletions;
    }

    public void setMaxFreeDeletions(Integer maxFreeDeletions) {
        this.maxFreeDeletions = maxFreeDeletions;
    }

    public Integer getMaxFreeMerges() {
        return maxFreeMerges;
    }

    public void setMaxFreeMerges(Integer maxFreeMerges) {
        this.maxFreeMerges = maxFreeMerges;
    }


    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

	public Integer getUpgradeProIntervalDays() {
		return upgradeProIntervalDays;
	}

	public void setUpgradeProIntervalDays(Integer upgradeProIntervalDays) {
		this.upgradeProIntervalDays = upgradeProIntervalDays;
	}

	public Integer getUpgradeProReminder() {
		return upgradeProReminder;
	}

	public void setUpgradeProReminder(Integer upgradeProReminder) {
		this.upgradeProReminder = upgradeProReminder;
	}


}
