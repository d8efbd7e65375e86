package branobex.integration.oim;

import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

public abstract class OIMIterator implements CloseableIterator<ResourceObject> {

	/**
	 * Instance of OIMConnector
	 */
	protected OIMConnector connector;
	
	/**
	 * One-record lookahead filled by hasNext, so repeated hasNext calls do not consume records.
	 */
	ResourceObject next;
	
	/**
	 * Object type for iterator
	 */
	String objectType;
	
	/**
	 * OIMIterator Constructor
	 * @param connector instance of OIMConnector
	 */
	OIMIterator(OIMConnector connector) {
		this.connector = connector;
	}
	
	/**
	 *Returns the ResourceObject that needs to be iterated for aggregation 
	 *@param Nothing
	 *@return resourceObject : The next ResourceObject that needs to be aggregated
	 */
	public abstract ResourceObject getNext();
	
	/**
	 * Used to check if there are any more resources to aggregate 
	 * @param Nothing
	 * @return TRUE/FALSE - true if there are more resources and false otherwise
	 */
	public boolean hasNext() {
		if (next == null) {
			next = getNext();
		}
		
		return next != null;
	}
	
	/**
	 *Returns the ResourceObject that has been iterated for aggregation 
	 *@param Nothing
	 *@return resourceObject : The current ResourceObject that has been aggregated
	 */
	public ResourceObject next() {
		// Hands out the lookahead if present, otherwise fetches directly, so next works without a
		// prior hasNext. Clearing the buffer lets the following hasNext advance.
		ResourceObject obj = next;
		if (obj == null) {
			obj = getNext();
		}
		
		next = null;
		return obj;
	}
	
	/**
	 *Used to close all resources used by iterator once aggregation is complete 
	 *@param Nothing
	 *@return Nothing
	 */
	public void close() {
		
	}
}
