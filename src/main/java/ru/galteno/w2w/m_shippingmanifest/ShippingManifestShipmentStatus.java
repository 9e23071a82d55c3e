/*
 * Delivery statuses that select endpoints and screen actions; each constant's code equals its own
 * name.
 */
package ru.galteno.w2w.m_shippingmanifest;

public enum ShippingManifestShipmentStatus {
	CANCEL("CANCEL"),
	DONE("DONE"),
	START("START"),
	QUESTION("QUESTION");

	private String code;

	ShippingManifestShipmentStatus(String code){
		this.code = code;
	}

	public String getCode(){
		return code;
	}
}
