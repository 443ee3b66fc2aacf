/*
 * Wraps the search-history and recommendation endpoints of the primary service. Each lookup
 * expects a JSON array of strings, which the map step turns into a list of SearchHistory or
 * Recommendation objects, or an empty list when the response is null. The Area annotation and its
 * three int constants mark which search area a history call applies to. remove clears the history
 * of one area and emits true once the request succeeds.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.search.SearchHistory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class FTSHistoryService {
	
	 /**
	  * Holds one suggested term from getRecommendation.
	  */
	 public static class Recommendation {
	    	
	    	public String value ;
	    	
	    	public Recommendation(String value) {
				super();
				this.value = value;
			}
	    }
	 
	/**
	 * Source-only marker for int parameters that take an AREA_ constant; nothing checks the value
	 * at runtime, so any int reaches the query string.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Area {}
	public static final int AREA_HOTSPOT  = 2; 
	public static final int AREA_OPINIONS = 3; 
	public static final int AREA_OTHER    = 4; 
	 
    /**
     * Emits past queries of the given area for the pattern, asking the server for at most limit
     * rows.
     */
    public static Observable<List<SearchHistory>> search(String query, @Area int area, int limit){
            
            return new JsonRequestHelper(ServiceManager.getPrimaryService(), "fts/GetHistory")
                    .appendQueryParameter("useContentProxy", String.valueOf(true))
                    .appendQueryParameter("SearchArea", String.valueOf(area))
                    .appendQueryParameter("pattern", query)
                    .appendQueryParameter("rowCount", String.valueOf(limit))
                    .sendRequestAsync()
                    .map(new Func1<JsonElement, List<SearchHistory>>() {
                        @Override
                        public List<SearchHistory> call(JsonElement response) {
                        	// Returned as is when the response is null, so subscribers get an
                        	// empty list rather than null.
                        	List<SearchHistory> histories = new ArrayList<SearchHistory>();
                        	
                        	if (response!=null){
                        		// getAsJsonArray throws if the response is not an array, and each
                        		// element must be a string primitive; a failure in either turns
                        		// into an error for the subscriber.
                        		JsonArray array=response.getAsJsonArray();
                                if (array!=null){
                                	// Sized to the array, and the loop keeps the server's order.
                                	histories=new ArrayList<SearchHistory>(array.size());                           
		                            for (int i=0;i<array.size();i++){
		                            	String query=array.get(i).getAsString();
		                                histories.add(new SearchHistory(query));				            	
		                            	}
				            	}
                        	}                             
                            return histories;
                        }
                    });
    }

    /**
     * Clears the stored history of one area. The response body is ignored and success is mapped to
     * true, while a failed request still reaches the subscriber as an error.
     */
    public static Observable<Boolean> remove(@Area int area){
        
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "fts/RemoveHistory")
                .appendQueryParameter("SearchArea", String.valueOf(area))
                .sendRequestAsync()
                .map(new Func1<JsonElement, Boolean>() {
                    @Override
                    public Boolean call(JsonElement jsonElement) {
                    	return true;
                    }
                });
    }
    
    /**
     * Emits suggested search terms for the pattern, at most limit rows, in the server's order.
     */
    public static Observable<List<Recommendation>> getRecommendation(String query, int limit){
        
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "fts/GetRecommendation")
                .appendQueryParameter("pattern", query)
                .appendQueryParameter("rowCount", String.valueOf(limit))
                .sendRequestAsync()
                .map(new Func1<JsonElement, List<Recommendation>>() {
                    @Override
                    public List<Recommendation> call(JsonElement response) {
                    	// Returned only when the response is null; a response that is not an array
                    	// throws inside the map instead.
                    	ArrayList<Recommendation> emptyList = new ArrayList<>();
                        if(response != null){
                        	JsonArray array = response.getAsJsonArray();
                        	if( array != null){
                        			List<Recommendation> recommendations = new ArrayList<Recommendation>(array.size());
                        			for (int i=0;i<array.size();i++){
	        	            	    	Recommendation recommendation = new Recommendation(array.get(i).getAsString());
	        	            	        recommendations.add(recommendation);
	        	            	    }
                        			return recommendations;
		                       }
                     	}
                        
                        return emptyList;
                    }
                });
    }
    
}
