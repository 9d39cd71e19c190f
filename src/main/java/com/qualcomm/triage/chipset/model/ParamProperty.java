package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Label and input type of one parameter field; element i of a command's param_properties
 * describes {params-i}. Serializable because the flow builder drags it inside its nodes.
 */
public class ParamProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Missing keys keep these defaults, since Gson uses the no-arg constructor.
     */
    @Expose
    @SerializedName("title")
    private String title = "";

    @Expose
    @SerializedName("type")
    private ParamType type = ParamType.TEXT;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ParamType getType() {
        return type;
    }

    public void setType(ParamType type) {
        this.type = type;
    }
}
