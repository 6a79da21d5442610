/*
 * Stores MdmProfile lists grouped by an integer service type and looks up single profiles by
 * profile id.
 */
package com.samsung.android.knox.enrollment.Model;

import java.util.List;

public interface ServiceRepository {

	void saveServices(List<MdmProfile> serviceList, int serviceType);

	List<MdmProfile> getServicesByType(int serviceType);

	void clearServices();

	MdmProfile findService(String profileId);

}
