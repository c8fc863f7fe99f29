/*
 * Maps documents of the Components collection through Spring Data MongoDB, each pairing a
 * component name with a map of string properties.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "Components")
public class Components {

	@Id
	private ObjectId id;
	private String componentName;
	/**
	 * Stored as an embedded sub-document whose keys are the map keys. The getter returns the held
	 * map itself, not a copy, so changes made through it alter this object.
	 */
	private Map<String, String> componentsProperties;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Map<String, String> getComponentsProperties() {
		return componentsProperties;
	}

	public void setComponentsProperties(Map<String, String> componentsProperties) {
		this.componentsProperties = componentsProperties;
	}
}
