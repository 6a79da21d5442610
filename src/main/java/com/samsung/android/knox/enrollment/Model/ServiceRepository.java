package com.samsung.android.knox.enrollment.Model;

import java.util.List;

/**
 * Stores MDM profiles by type and looks them up by a string key.
 */
public interface ServiceRepository {

	void saveServices(List<MdmProfile> serviceList, int result);

	List<MdmProfile> getServicesByType(int i);

	void clearServices();

	MdmProfile findService(String s);

}
