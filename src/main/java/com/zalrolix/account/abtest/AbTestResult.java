/*
 * Gson model for one experiment result, mapping ab_result and experiment_name. When either is
 * absent from the JSON, the field keeps its default of "A" or an empty name.
 */
package com.zalrolix.account.abtest;

import com.google.gson.annotations.SerializedName;

public class AbTestResult {

    @SerializedName("ab_result")
    private String abResult = "A";

    @SerializedName("experiment_name")
    private String experimentName = "";

    public String getAbResult() {
        return abResult;
    }

    public void setAbResult(String abResult) {
        this.abResult = abResult;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }
}
