/*
 * Base for config content: Jackson reads the existing type property to pick the subclass, and only
 * application maps to AppConfigDetails.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = AppConfigDetails.class, name = "application"))
public abstract class ConfigDetails {
    public enum AppStageType {
        application
    }

    public abstract AppStageType getType();
}
