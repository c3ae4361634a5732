/*
 * Presents the donation products read from a bundled tab-separated asset as a list whose names,
 * descriptions and prices follow a selectable country, and buys the chosen product through the
 * in-app billing service. onCreate fills the country table, then the catalog (the catalog needs
 * the country table to format prices), then binds an adapter that reads the catalog by position.
 * Taps on a row start a purchase and taps on a price open a currency chooser, which changes the
 * shared _Country field. Purchase, restore and support callbacks reach the nested observer and
 * refresh the donation banner and list through UpdateItemOwnership.
 */
package com.quaverix.Llama.Billing;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaverix.AlertDialogEx;
import com.quaverix.Helpers;
import com.quaverix.Llama.Instances;
import com.quaverix.Llama.LlamaSettings;
import com.quaverix.Llama.LocalisationInit;
import com.quaverix.Llama.Logging;
import com.quaverix.Llama.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BillingActivity extends ListActivity
{
	/**
	 * Adapter over CATALOG, created in onCreate; each row shows the entry's name, description and
	 * price for the current _Country.
	 */
	ListAdapter _Adapter;

	// UI elements

	private View _HasDonationView;
	
	// The Observer used to receive asynchronous updates from Google Play.
    private BillingPurchaseObserver mBillingPurchaseObserver;

    // A handler on the UI thread.
    private Handler mHandler;

    private static final String TAG = "Donation";

    private String mPayloadContents = null;

    /*
     * A donation product read from the products file, with its names,
     * descriptions and formatted prices keyed by country code.
     */
    private static class CatalogEntry {
		public String sku;
		public HashMap<String, String> _Prices;
		public HashMap<String, String> _Names;
		public HashMap<String, String> _Descriptions;
		/**
		 * Price of the GB entry in micro-units, kept only for sorting; it stays 0 when a product
		 * has no GB price, so such products sort first.
		 */
		public long _RawPrice;
        public CatalogEntry(String sku, HashMap<String, String> names, HashMap<String, String> descriptions, HashMap<String, String> prices, long rawPrice) {
            this.sku = sku;
            this._Names = names;
            this._Prices = prices;
            this._Descriptions = descriptions;
            this._RawPrice = rawPrice;
        }

		/**
		 * Looks up the title for a country, falling back to the US title and then to the sku; e.g.
		 * a product with only a US title asked for "FR" returns the US title.
		 */
		public String getName(String country)
		{
			String name =_Names.get(country);
			if (name == null)
			{
				if (country == "US")
					name = this.sku;
				else
					name = getName("US");
			}
			return name;		
		}
		
		/**
		 * Same fallback chain as getName, for the description: the country, then US, then the sku.
		 */
		public String getDescription(String country)
		{
			String description =_Descriptions.get(country);
			if (description == null)
			{
				if (country == "US")
					description = this.sku;
				else
					description = getDescription("US");
			}
			return description;		
		}
		
		/**
		 * Falls back to the DEFAULT price and returns null if that is also absent, so the row's
		 * price view is set to null text.
		 */
		public String getPrice(String country)
		{
			String price =_Prices.get(country);
			if (price == null)
			{
				if (country == "DEFAULT")
					price = null;
				else
					price = getPrice("DEFAULT");
			}
			return price;		
		}

		/**
		 * Orders entries by raw GB price ascending; the comparison avoids subtracting longs so a
		 * large difference cannot overflow the int result.
		 */
		public static final Comparator<? super CatalogEntry> RawPriceSorter = new Comparator<CatalogEntry>()
		{
			public int compare(CatalogEntry x, CatalogEntry y)
			{
				return x._RawPrice == y._RawPrice ? 0 : (x._RawPrice > y._RawPrice ? 1 : -1);
			}
		};
		

    }

    /**
     * Filled once by LoadProductsFromCsv during onCreate and sorted by price; the adapter indexes
     * it directly, so list positions equal catalog indices.
     */
    private final ArrayList<CatalogEntry> CATALOG = new ArrayList<CatalogEntry>();

    private Cursor mOwnedItemsCursor;

    private SimpleCursorAdapter mOwnedItemsAdapter;

    private Set<String> mOwnedItems = new HashSet<String>();

	/**
	 * Maps a catalog sku to the product id sent for purchase: test skus pass unchanged, otherwise
	 * the prefix depends on the setting, e.g. "x" becomes "unmanaged_x" when HasInAppDonation is 1
	 * and "managed_x" for any other value.
	 */
	private String GetActualSku(CatalogEntry catalogEntry)
	{
		String sku;
		if (catalogEntry.sku.startsWith("android.test"))
		{
			sku = catalogEntry.sku;
		}
		else
		{
			if (LlamaSettings.HasInAppDonation.GetValue(this) == 1)
					sku = "unmanaged_" + catalogEntry.sku;
			else
				sku = "managed_" + catalogEntry.sku;
		}
		return sku;
	}

	/**
	 * Tests only the prefix, so an "unmanaged_" id returns false because it does not start with
	 * "managed_".
	 */
	public static boolean IsManagedSku(String sku)
	{
		return sku.startsWith("managed_");
	}

    private ListView mOwnedItemsTable;

    private TextView mLogTextView;

    private Spinner mSelectItemSpinner;

    private BillingService mBillingService;
    private static final String DB_INITIALIZED = "db_initialized";
    private static final String LOG_TEXT_KEY = "DUNGEONS_LOG_TEXT";
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_AVAILABLE_NOW = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_activity);

        // Set up the handler and the observer to receive updates from
        // asynchronous purchase requests.
        mHandler = new Handler();
        mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);

        // Start the service that will handle In App Billing.
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        // Country code used for every lookup in the catalog maps and CountryInfo table;
        // ShowChangeLocale may later replace it.
        _Country = getApplicationContext().getResources().getConfiguration().locale.getCountry().toUpperCase();

        // Must run before LoadProductsFromCsv, which formats each price with the CountryInfo found
        // here and reads the DEFAULT entry when it meets a GB price.
        InitCountryInfos();
        LoadProductsFromCsv();

		// Looked up before UpdateItemOwnership at the end of onCreate, which sets its visibility.
		_HasDonationView = findViewById(R.id.has_donation);
		

		// Views may be recycled, so each bind rebuilds the text and attaches fresh listeners that
		// capture this position's entry rather than the one the view showed before.
		_Adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View recycledView, ViewGroup parent)
			{
				View view = recycledView;
				if (view == null)
				{
					view = View.inflate(BillingActivity.this, R.layout.billing_list_item, null);
				}
				
				final CatalogEntry catalogItem = (CatalogEntry) getItem(position);
				String name = catalogItem.getName(_Country);
				String description = catalogItem.getDescription(_Country);
				String price = catalogItem.getPrice(_Country);
				
	        	// The title is underlined across its full length to mark the row as tappable.
	        	SpannableString contentUnderline = new SpannableString(name);
	        	contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);

				((TextView) view.findViewById(R.id.text1)).setText(contentUnderline);
				((TextView) view.findViewById(R.id.text2)).setText(description);
				TextView priceView = (TextView) view.findViewById(R.id.text3);
				priceView.setText(price);
				
				// Tapping anywhere on the row starts a purchase of this entry.
				view.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						PurchaseSku(catalogItem);
					}
				});
				
				// The price view has its own listener, so tapping the price opens the currency
				// chooser instead of buying.
				priceView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ShowChangeLocale();
					}
				});
				
				return view;
			}
			
			@Override
			public long getItemId(int position)
			{
				return position;
			}
			
			@Override
			public Object getItem(int position)
			{
				return CATALOG.get(position);
			}
			
			@Override
			public int getCount()
			{
				return CATALOG.size();
			}
		};
		
		getListView().setAdapter(_Adapter);

        // The observer is registered before the support check so that its onBillingSupported
        // callback can be delivered.
        ResponseHandler.register(mBillingPurchaseObserver);
        // A false return means the request could not be made at all; support itself is reported
        // later through onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }

        UpdateItemOwnership();

        // Shown only when the localised language name resource is not "English".
        if (!getString(R.string.hrLocalLanguageName).equals("English"))
        	Helpers.ShowTip(this, R.string.hrPleaseSeeTheKebabappsWebsiteToDonateToTranslators);

    }

	/**
	 * Every country code met in the price column of the products file, whether or not CountryInfo
	 * knows it; ShowChangeLocale offers only the ones it knows.
	 */
	private HashSet<String> _AllPriceLocales = new HashSet<String>();

	/**
	 * Prices in the file are in micro-units, so dividing by one million gives whole currency, e.g.
	 * 1990000 becomes 1.99.
	 */
	static final BigDecimal PRICE_FACTOR = new BigDecimal(1000000);

	static final DecimalFormat TWO_DP_FORMAT = new DecimalFormat("0.00");

	/**
	 * Display data for one country: the code used as a map key, a name for the chooser, the
	 * DecimalFormat pattern for prices and the symbol or code shown beside the name.
	 */
	private static class CountryInfo
	{
		public String CountryCode;
		public String FriendlyName;
		public DecimalFormat CurrencyFormat;
		public String CurrencySymbolOrCode;
		public CountryInfo(String countryCode, String friendlyName, DecimalFormat currencyFormat, String currencySymbolOrCode)
		{
			CountryCode = countryCode;
			FriendlyName = friendlyName;
			CurrencyFormat = currencyFormat;
			CurrencySymbolOrCode = currencySymbolOrCode;
		}
		
		/**
		 * Case-insensitive alphabetical order by friendly name, used to sort the currency chooser.
		 */
		public static final Comparator<CountryInfo> NameSorter = new Comparator<CountryInfo>()
		{

			@Override
			public int compare(CountryInfo x, CountryInfo y)
			{
				return x.FriendlyName.compareToIgnoreCase(y.FriendlyName);
			}
		};
	};
	
	/**
	 * Keyed by the same upper-case country codes as the prices in the products file, plus the
	 * DEFAULT key.
	 */
	private HashMap<String, CountryInfo> _CountryInfo = new HashMap<String, CountryInfo>();

	String _Country;

	/**
	 * DEFAULT is the fallback format for prices shown when a country has no price of its own; it
	 * formats the GB amount with a GBP prefix.
	 */
	private void InitCountryInfos()
	{
	    // Country codes with their currency formats
	    _CountryInfo.put("DEFAULT", new CountryInfo("DEFAULT", "Unknown (GBP)", new DecimalFormat("GBP 0.00"), "GBP"));
		_CountryInfo.put("GB", new CountryInfo("GB", "Great Britain", new DecimalFormat("£0.00"), "£"));
		_CountryInfo.put("US", new CountryInfo("US", "USA", new DecimalFormat("$0.00"), "$"));
		_CountryInfo.put("FR", new CountryInfo("FR", "France", new DecimalFormat("€0.00"), "€"));
		_CountryInfo.put("NZ", new CountryInfo("NZ", "New Zealand", new DecimalFormat("NZD 0.00"), "NZD"));
		_CountryInfo.put("SG", new CountryInfo("SG", "Singapore", new DecimalFormat("SGD 0.00"), "SGD"));
		_CountryInfo.put("SE", new CountryInfo("SE", "Sweden", new DecimalFormat("SEK 0.00"), "SEK"));
		_CountryInfo.put("HK", new CountryInfo("HK", "Hong Kong", new DecimalFormat("HKD 0.00"), "HKD"));
		_CountryInfo.put("CA", new CountryInfo("CA", "Canada", new DecimalFormat("CAD 0.00"), "CAD")); 
		_CountryInfo.put("JP", new CountryInfo("JP", "Japan", new DecimalFormat("JPY 0"), "JPY"));
		_CountryInfo.put("SK", new CountryInfo("SK", "Slovakia", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("NO", new CountryInfo("NO", "Norway", new DecimalFormat("NOK 0.00"), "NOK")); 
		_CountryInfo.put("IE", new CountryInfo("IE", "Ireland", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("DK", new CountryInfo("DK", "Denmark", new DecimalFormat("DKK 0.00"), "DKK"));
		// This pattern has no decimal places and groups thousands, so 3000 formats as "KRW 3,000".
		_CountryInfo.put("KR", new CountryInfo("KR", "South Korea", new DecimalFormat("KRW ###,###,###"), "KRW")); 
		_CountryInfo.put("PT", new CountryInfo("PT", "Portugal", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("AT", new CountryInfo("AT", "Austria", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("DE", new CountryInfo("DE", "Germany", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("SI", new CountryInfo("SI", "Slovenia", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("FI", new CountryInfo("FI", "Finland", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("GR", new CountryInfo("GR", "Greece", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("NL", new CountryInfo("NL", "The Netherlands", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("CH", new CountryInfo("CH", "Switzerland", new DecimalFormat("CHF 0.00"), "CHF"));
		_CountryInfo.put("IT", new CountryInfo("IT", "Italy", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("AU", new CountryInfo("AU", "Australia", new DecimalFormat("AUD 0.00"), "AUD")); 
		_CountryInfo.put("EE", new CountryInfo("EE", "Estonia", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("LU", new CountryInfo("LU", "Luxembourg", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("BE", new CountryInfo("BE", "Belgium", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("DE", new CountryInfo("DE", "Germany", new DecimalFormat("€0.00"), "€")); 
		_CountryInfo.put("ES", new CountryInfo("ES", "Spain", new DecimalFormat("€0.00"), "€"));		
	}

	/**
	 * Only IOException is caught; a row with too few columns, an odd number of price parts or a
	 * non-numeric price throws out of this method.
	 */
	private void LoadProductsFromCsv()
	{
		InputStream stream = null;
		try
		{
			stream = getResources().getAssets().open("in_app_products_com_quaverix_Llama.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			// The first line is a header and is skipped before rows are parsed.
			reader.readLine();  // consume header
			String line;
			while ((line = reader.readLine()) != null)
			{
				// The limit of -1 keeps trailing empty columns, so column indices stay fixed even
				// when the final fields are blank.
				String[] split = line.split("\t", -1);
				// Only rows whose first column starts with "managed_" become catalog entries; the
				// prefix is removed and GetActualSku adds one back at purchase time.
				if (split[0].startsWith("managed_"))
				{
					String skuColumn = split[0];
					String skuAdjusted = skuColumn.substring("managed_".length());
					String localeNameStr = split[4];
					String pricesStr = split[6];
					
					HashMap<String, String> names = new HashMap<String, String>();
					HashMap<String, String> descriptions = new HashMap<String, String>();
					HashMap<String, String> prices = new HashMap<String, String>();
					
					String[] namesSplit = localeNameStr.split(";", -1);
					String[] pricesSplit = pricesStr.split(";", -1);
					
					// Triples of locale, title and description
					for (int i = 0; i < namesSplit.length; i += 3)
					{
						String locale = namesSplit[i].replace("\"", "");
						String name = namesSplit[i + 1].replace("\"", "");
						String description = namesSplit[i + 2].replace("\"", "");
						// A locale such as "en_US" keeps only its region, giving "US"; a value
						// without an underscore is used whole, upper-cased.
						String[] localeNameSplit = locale.split("_", -1);
						if (localeNameSplit.length == 2)
							locale = localeNameSplit[1];
						names.put(locale.trim().toUpperCase(), name.trim());
						descriptions.put(locale.trim().toUpperCase(), description.trim());
					}

					long defaultsPriceRaw = 0;
					
					// Pairs of country and price in micro-units
					for (int i = 0; i < pricesSplit.length; i += 2)
					{
						String country = pricesSplit[i];
						String price = pricesSplit[i + 1];

						country = country.trim();
						price = price.trim();
						
						BigDecimal priceBd = new BigDecimal(price).divide(PRICE_FACTOR);
						_AllPriceLocales.add(country);
						
						CountryInfo foundCountry = _CountryInfo.get(country);
						
						String priceFormatted;
						// Countries missing from CountryInfo still get a price, shown as the code
						// in brackets and the plain number, e.g. "(MX) 1.99".
						if (foundCountry != null)
							priceFormatted = foundCountry.CurrencyFormat.format(priceBd);
						else
							priceFormatted = "(" + country + ") " + priceBd.toString();
						// The GB amount also sets the DEFAULT price and the raw sort key, so a
						// product without GB has neither.
						if (country.equals("GB"))
						{
							CountryInfo defaultCountry = _CountryInfo.get("DEFAULT");
							String defaultPriceFormatted = defaultCountry.CurrencyFormat.format(priceBd);
							// DecimalFormat uses the default locale's decimal separator, so in a
							// comma locale 1.99 would print "GBP 1,99"; the replace gives "GBP
							// 1.99".
							defaultPriceFormatted = defaultPriceFormatted.replace(",", ".");
							prices.put("DEFAULT", defaultPriceFormatted);
							defaultsPriceRaw = Long.parseLong(price);
						}
						prices.put(country, priceFormatted);
					}
						
					CATALOG.add(new CatalogEntry(skuAdjusted.trim(), names, descriptions, prices, defaultsPriceRaw));
				}
			}
			
			// Sorting after all rows are read makes the list run from cheapest to dearest GB
			// price.
			Collections.sort(CATALOG, CatalogEntry.RawPriceSorter);
		}
		catch (IOException e)
		{
			// A read failure empties the catalog, so the list is shown with no rows.
			Logging.Report(e, this);
			CATALOG.clear();
		}
		finally
		{
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	/**
	 * Offers every country that both appears in the price file and has a CountryInfo entry, sorted
	 * by name; items holds the labels and values holds the matching codes at the same indices.
	 */
	private void ShowChangeLocale()
	{
		ArrayList<CountryInfo> countryInfos = new ArrayList<CountryInfo>();
		for (String locale : _AllPriceLocales)
		{
			CountryInfo info = _CountryInfo.get(locale);
			if (info != null)
				countryInfos.add(info);
		}
		Collections.sort(countryInfos, CountryInfo.NameSorter);
		String[] items = new String[countryInfos.size()];
		final String[] values = new String[countryInfos.size()];
		for (int i = 0; i < values.length; i++)
		{
			CountryInfo info = countryInfos.get(i);
			items[i] = info.FriendlyName + " (" + info.CurrencySymbolOrCode + ")";
			values[i] = info.CountryCode;
		}
		new AlertDialogEx.Builder(this)
		.setTitle("Change displayed currency")
		.setItems(items, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				// Switching the country changes only what is displayed; UpdateItemOwnership
				// invalidates the list so every row rebinds with the new prices and titles.
				_Country = values[which];
				
				UpdateItemOwnership();
				
				
			}
		})
		.show();		
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so billing callbacks are delivered only while the
        // activity is started.
        ResponseHandler.register(mBillingPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mBillingPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection when the activity goes away.
        mBillingService.unbind();

		// After a donation, a tip about hiding the donate menu appears unless that menu is already
		// hidden.
		if (Instances.Service.HasDonated())
		{
			if (!LlamaSettings.HideDonateMenuItem.GetValue(this))
				Instances.Service.HandleFriendlyInfo(getString(R.string.hrYouCanHideTheDonateMenu), true);
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

        // Any id other than the two known ones leaves dialog null.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID: {
            	dialog = createDialog(R.string.hrBilling_cannot_connect_message);
            }
            break;
            case DIALOG_BILLING_NOT_AVAILABLE_NOW:
            {
            	dialog = createDialog(R.string.hrBilling_billing_not_available);
            }
            break;
        }
        return dialog;
    }

    /**
     * Creates a dialog.
     *
     * @param messageId the resourceId of the message to display in the dialog
     * @return the dialog we created.
     */
    private Dialog createDialog(final int messageId) {
        // build url with locale specific parameters for help page
        String helpUrl = replaceLanguageAndRegion("http://market.android.com/support/bin/answer.py?answer=1050566&hl=XXlangXX&dl=XXregionXX");

        // create intent to open help page in browser
        final Uri helpUri = Uri.parse(helpUrl);

        // Not cancellable, so it closes only through OK, which just dismisses it, or Learn more,
        // which opens the help page in a browser.
        AlertDialogEx.Builder dialogBuilder = new AlertDialogEx.Builder(this);
        dialogBuilder.setTitle(R.string.app_name)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.hrBilling_learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        return dialogBuilder.create();
    }

    /**
     * Requests purchase of an item, or shows the "billing not available"
     * dialog if that is not possible.
     *
     * @param item the catalog entry to buy
     */
    private void PurchaseSku(CatalogEntry item)
    {
        Logging.Report(TAG, "buying sku: " + item.sku, this);
        // A value of 0 means no in-app donation is available, so the dialog is shown and no
        // purchase request is sent.
        if (LlamaSettings.HasInAppDonation.GetValue(this) == 0)
        {
        	showDialog(DIALOG_BILLING_NOT_AVAILABLE_NOW);
        }
        else
        {
        	String sku = GetActualSku(item);
        	// A false result means the request could not be sent, so the same not-available dialog
        	// is shown.
        	if (!mBillingService.requestPurchase(sku, mPayloadContents)) {
        		showDialog(DIALOG_BILLING_NOT_AVAILABLE_NOW);
        	}
        }
    }

    /**
     * Fills the language and region placeholders from the default locale in lower case; with an
     * en_GB locale they become "en" and "gb".
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("XXlangXX") || str.contains("XXregionXX")) {
            Locale locale = Locale.getDefault();
            str = str.replace("XXlangXX", locale.getLanguage().toLowerCase());
            str = str.replace("XXregionXX", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Restores past transactions only while the donation setting is still 0; the recheck menu item
     * resets it to 0 before calling restoreTransactions itself.
     */
    private void restoreDatabase() {
    	if (LlamaSettings.HasInAppDonation.GetValue(this) == 0)
    	{
    		mBillingService.restoreTransactions();
    	}

    }

    /**
     * Shows the donation banner only when the service reports a donation, then redraws all visible
     * rows so they pick up the current _Country.
     */
    void UpdateItemOwnership()
	{
		_HasDonationView.setVisibility(Instances.Service.HasDonated() ? View.VISIBLE : View.GONE);
		getListView().invalidateViews();
	}

    private class BillingPurchaseObserver extends PurchaseObserver {
        public BillingPurchaseObserver(Handler handler) {
            super(BillingActivity.this, handler);
        }

        /**
         * Called when an in-app purchase notification is received.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Every purchase state change refreshes the banner and list, whatever the state.
            Logging.Report(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState, BillingActivity.this);

    		UpdateItemOwnership();
        }

        /**
         * Called when a purchase request has been sent to Google Play.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Logging.Report(TAG, request.mProductId + ": " + responseCode, BillingActivity.this);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Logging.Report(TAG, "purchase was successfully sent to server", BillingActivity.this);
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Logging.Report(TAG,"user canceled purchase", BillingActivity.this);
            } else {
                Logging.Report(TAG, "purchase failed", BillingActivity.this);
            }
        }

        /**
         * Called when the Google Play features supported by the API have been
         * retrieved.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            // When billing is supported, earlier purchases are restored; when not, the donation
            // alternative is shown and this activity closes.
            if (supported) {
                restoreDatabase();
            } else {
                Instances.Service.ShowDonation(BillingActivity.this, true);
				finish();
            }
        }

        /**
         * Called when a {@link BillingService.RestoreTransactions} request has been processed.
         */
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Logging.Report(TAG, "completed RestoreTransactions request", BillingActivity.this);
                // The list and banner are refreshed only after a successful restore; errors are
                // just logged.
                UpdateItemOwnership();
            } else {
                Logging.Report(TAG, "RestoreTransactions error: " + responseCode, BillingActivity.this);
            }
        }
    }

	@Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
            // Reapplies the localisation configuration before the menu text is loaded.
            LocalisationInit.ContextConfigInit(this);
            menu.clear();

            // The item id 22 must match the case in onOptionsItemSelected.
            menu.add(Menu.NONE, 22, 0, R.string.hrRecheckDonation);
        return true;
    }

    /**
     * Event handler for when an <strong>options</strong> menu option is
     * selected.
     *
     * @return <code>true</code> if we handled the event; <code>false</code>
     *         otherwise
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case 22:
        {
        	// Resetting the setting to 0 and then restoring transactions makes the recheck run
        	// again from the service's records.
        	LlamaSettings.HasInAppDonation.SetValueAndCommit(this, 0);
        	mBillingService.restoreTransactions();
        	handled = true;
        }
        	break;
        }
        return handled;
    }

}
