/*
 * Fetches an XML app list from the address passed as the first parameter and turns it into
 * categories of valid apps on a background thread, while a progress dialog shows the running
 * count. The child elements of each application element fill an App. After check(), valid apps are
 * grouped into runs of neighbours that share a category name, compared without case. onPostExecute
 * hands the list and the total application count to delegate, then closes the dialog. A failure at
 * any step is logged, and the categories finished before it are returned.
 */
package com.norvivel.android.mdm.safeclient.appstorage.parsers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norvivel.android.mdm.safeclient.appstorage.AppHelper;
import com.norvivel.android.mdm.safeclient.appstorage.AsyncResponse;
import com.norvivel.android.mdm.safeclient.appstorage.entity.App;
import com.norvivel.android.mdm.safeclient.appstorage.entity.AppCategory;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.web.HTTPPostConnection;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.helpers.ExceptionHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class ParseXML extends AsyncTask <String, String, ArrayList<AppCategory>> {


    public AsyncResponse delegate = null;
    private final Context mContext;
    private ProgressDialog mDialog = null;
    private final static String TAG = Constants.TAG_PREFFIX + "AppStorageXML";
    /**
     * Counts every application element, valid or not. It is written on the worker thread and read
     * in onPostExecute.
     */
    private int totalAppsCount = 0;

    public ParseXML(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = new ProgressDialog(mContext);
        mDialog.setTitle("AppStorage");
        mDialog.setMessage("Connecting...");
        mDialog.show();        
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        mDialog.setMessage(values[0]);        
    }

    @Override
    protected ArrayList<AppCategory> doInBackground(String... params) {
        Document doc;
        DocumentBuilderFactory dbFactory;
        DocumentBuilder dBuilder;
        Element element;

        ArrayList<AppCategory> data = new ArrayList<AppCategory>();
        try {
            // params[0] is the address to fetch.
            HTTPURLParameter parameters = new HTTPURLParameter(params[0]);
            HTTPPostConnection connection = new HTTPPostConnection(parameters, false);
            String result = connection.connect();

            dbFactory = DocumentBuilderFactory.newInstance();
            dBuilder = dbFactory.newDocumentBuilder();

            // getBytes() encodes with the platform default charset before the XML parser reads the
            // bytes.
            doc = dBuilder.parse(new ByteArrayInputStream(result.getBytes()));
            element = doc.getDocumentElement();
            // Matches application elements at any depth, in document order, so the input order
            // sets the grouping order.
            NodeList nodeApplications = element.getElementsByTagName("application");

            int count = nodeApplications.getLength();
            App product = null;
            ArrayList<App> _apps = new ArrayList<App>();
            AppCategory _category = new AppCategory();

            for (int index = 0; index < count; index++) {
                Element application = (Element) nodeApplications.item(index);
                NodeList property = application.getChildNodes();

                if(property == null) {
                    ; // no error
                } else {

                    product = new App();
                    for (int index2 = 0; index2 < property.getLength(); index2++) {
                        // Skips text and comment nodes, such as the whitespace between tags.
                        if (!(property.item(index2) instanceof Element)) continue;
                        element = (Element) property.item(index2);

                        if( (element != null) && (element.getTagName().equalsIgnoreCase("id"))) {
                            product.appID = element.getTextContent();
                            continue;
                        }

                        if( (element != null) && (element.getTagName().equalsIgnoreCase("name")) ) {
                            // The name fills both the title and the header text.
                            product.title = product.headerContent = element.getTextContent();
                            continue; 
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("version")) ){
                            product.subText = element.getTextContent(); 
                            continue;
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("description")) ) {
                            product.subText2 = element.getTextContent();
                            continue;
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("category")) ) {
                            @SuppressWarnings("UnusedAssignment") String category = element.getTextContent();
                            // An empty category becomes "N/A"; if the element is absent, category
                            // stays null.
                            if (StringHelper.equals(category, "")) category = "N/A";
                            product.category = category;
                            continue; 
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("url")) ) {
                            product.href = AppHelper.fixMarketUrl(element.getTextContent()); 
                            continue; 
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("mdm_url")) ){
                            product.mdmUrl = element.getTextContent(); continue; 
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("download_url")) ) {
                            product.downloadUrl = element.getTextContent(); continue; 
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("market")) ) {
                            product.appIsInMarket = element.getTextContent(); continue; 
                        }
                        if( (element != null) && (element.getTagName().equalsIgnoreCase("icon")) ) {
                            product.iconBitmapB64 = element.getTextContent(); continue; 
                        }
                    }
                }

                if(product != null) {
                    // Invalid apps are still counted in totalAppsCount but are not added to any
                    // category.
                    product.check();

                    if( product.isValid() ) {
                        // start a new category whenever the category name changes
                        if( !_apps.isEmpty() ){
                            // Null-safe comparison: two nulls continue the run, while null against
                            // a name, or two names that differ beyond case, close it. For example,
                            // categories A, a, B, A give three groups: [A, a], [B] and [A].
                            if( _category.categoryName == null ? product.category != null
                                    : (product.category == null || ! _category.categoryName.equalsIgnoreCase( product.category )) ) {
                                _category.products = _apps;
                                data.add(_category);  
                                _apps = new ArrayList<App>();
                                _category = new AppCategory();
                            }
                        }

                        // The group takes the latest product's spelling, so a run of "A" then "a"
                        // ends up named "a".
                        _category.categoryName = product.category;
                        _apps.add(product);
                    }
                }
                
                totalAppsCount++;
                publishProgress("Loading " + totalAppsCount + " applications");      
            } // index for each apps
            
            // The last group is always added, so with no valid apps the result holds one category
            // with a null name and an empty list.
            _category.products = _apps;                        
            data.add(_category);            
        } catch (Throwable ex) {
            ExceptionHelper.appendToLog(ex);
        }

        return data;
    }

    @Override
    protected void onPostExecute(ArrayList<AppCategory> result) {
        super.onPostExecute(result);

        // delegate must be assigned before the task finishes. The dialog is closed only after the
        // callback returns.
        delegate.processFinish(result, totalAppsCount);

        mDialog.dismiss();
    }
}
