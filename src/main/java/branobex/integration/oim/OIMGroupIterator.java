package branobex.integration.oim;

import java.util.HashMap;
import java.util.List;

import oracle.iam.identity.rolemgmt.api.RoleManager;
import oracle.iam.identity.rolemgmt.api.RoleManagerConstants;
import oracle.iam.identity.rolemgmt.vo.Role;
import oracle.iam.platform.entitymgr.spi.entity.Searchable;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;

public class OIMGroupIterator extends OIMIterator {

	/**
	 * Logging for the class
	 */
	private static final Log log = LogFactory.getLog(OIMGroupIterator.class);

	/**
	 * OIMService Object
	 */
	private OIMService service;

	/**
	 * List of roles
	 */
	private List<Role> roles;

	/**
	 * Current record number
	 */
	private int start;

	/**
	 * If there is more records or not
	 */
	private boolean hasMoreRoles;
	
	/**
	 * Initial record's size to fetch records
	 */
	private int pageSize;
	
	/**
	 * Final index of selected records
	 */
	private int index;


	/**
	 * Constructor of OIMGroupIterator
	 * @param connector Instance of OIMConnector
	 */
	public OIMGroupIterator(OIMConnector connector) {
		super(connector);

		service = new OIMService(connector);
		this.objectType = "group";
		
		start = 0;
		hasMoreRoles = true;
		// Defaults to 500 rows per page when the attribute is unset; a non-numeric value fails
		// here with NumberFormatException.
		pageSize = connector.getAttribute("pageSize") == null ? OIMConstant.DEFAULT_PAGE_SIZE : Integer.parseInt(connector.getAttribute("pageSize").toString());

	}

	/**
	 * Returns the next resource object
	 * 
	 * @return resourceObject for aggregation
	 */
	public ResourceObject getNext() {

		ResourceObject resourceObject = null;
		try {
			// A new page is fetched only once the buffered page is drained and the last fetch came
			// back full.
			if ((roles == null || roles.isEmpty()) && hasMoreRoles) {
				getRoleList();
			}
			if (!(roles == null || roles.isEmpty())) {
				// Records are consumed from the head so they come out in sort order; a null return
				// tells the caller there is nothing left.
				resourceObject = service.getResourceObject(roles.get(0));
				roles.remove(0);
			}
		} catch (Exception e) {
			// getNext declares no checked exceptions, so failures are wrapped.
			throw new RuntimeException(e);
		}
		return resourceObject;
	}

	/**
	 * This method is used to prepare the list of roles and value for the filed:
	 * hasMoreRoles
	 * 
	 * @param Nothing
	 * @return Nothing
	 * @throws ConnectorException - if there is a problem while preparing the list
	 */
	private void getRoleList() throws ConnectorException {

		try {
			// Rows are requested in 1-based windows. With pageSize 500 the first call asks for
			// rows 1 to 500 and start then becomes the fetched count 500. The next call asks for
			// rows 501 to 1000.
			start += pageSize;
			RoleManager roleManager = (RoleManager) service.getService("roleManager");
			SearchCriteria criteria = new SearchCriteria(RoleManagerConstants.RoleAttributeName.NAME.getId(), "*", SearchCriteria.Operator.EQUAL);
			HashMap<String, Object> configParams = new HashMap<String, Object>();
			// Sorting by name keeps the row windows consistent from one call to the next.
			configParams.put("SORTORDER", Searchable.SortOrder.ASCENDING);
			configParams.put("SORTEDBY", RoleManagerConstants.RoleAttributeName.NAME.getId());
			configParams.put("STARTROW", start - (pageSize - 1));
			configParams.put("ENDROW", start);
			roles= roleManager.search(criteria, null, configParams);
			int size = roles.size();
			index += size;
			start = index;
			// A short or empty page means the last page has been read.
			if (size == 0 || size<pageSize) {
				hasMoreRoles = false;
			}
		}catch (Exception e) {
			log.error("Error while getting role list " + e.getMessage());
			throw new ConnectorException(e);
		}
	}
}
