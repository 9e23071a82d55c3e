/*
 * Values are fixed at construction, as no setters follow. The status is typed as
 * ShippingManifestShipmentStatus rather than a string, so callers compare it as that type.
 */
package ru.galteno.w2w.m_shippingmanifest;

/**
 * Доставка в списке: id, статус и заголовок строки.
 */
public class ShippingManifestModelShipmentItem {

	private int id;
	private ShippingManifestShipmentStatus status;
	private String title;

	public ShippingManifestModelShipmentItem(int id, ShippingManifestShipmentStatus status, String title) {
		this.id = id;
		this.status = status;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public ShippingManifestShipmentStatus getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}
}
