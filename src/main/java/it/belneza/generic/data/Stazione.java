/*
 * Models a fuel station both as a row of a local SQLite stations table and as a Parcelable, and
 * turns its raw stored codes into values for display. Rows come in through the Cursor constructor,
 * whose column indices follow StationColumns.projection. They go out through toContentValues,
 * which saveStation inserts through the content provider found at getContentUri, and loadStation
 * reads one station back by id through that provider. Parcel writing and reading share one fixed
 * field order that both sides must keep in step. Static helpers create and upgrade the table, map
 * company codes to icons and labels, and supply sort orders, while instance helpers derive status,
 * fuel lists, motorway names and URLs from the stored strings.
 */
package it.belneza.generic.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import it.belneza.generic.data.contentprovider.DbTable;
import it.belneza.gpl.R;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The map position is the inherited position field. It is read and written as a LatLng by the
 * constructors, writeToParcel and toContentValues, so it must be set before a station is parcelled
 * or saved.
 */
public class Stazione extends StationItem implements DbTable
{
    /**
     * Filled only by the Cursor and Parcel constructors. toContentValues leaves it out, so on
     * insert the column's CURRENT_TIMESTAMP default supplies it.
     */
    public String created;
    /**
     * Primary key of the stations table. It is also appended to the content URI by loadStation and
     * placed into the thumbnail and share URLs.
     */
    public int stationId;
    /**
     * Raw company code as stored, for example "ES" or "4P". getCompanyCode parses it into a
     * CompanyCode, and findPromotion compares it with each promotion's tag.
     */
    public String company = "";
    public String name = "";
    public String address = "";
    public String cityName = "";
    /**
     * The six fuel flags map to the has_b, has_c, has_d, has_e, has_g and has_m columns.
     * enableFuelFromCodes uses the same letters, so 'b' sets hasBenzina and 'm' sets hasMetano.
     */
    public boolean hasBenzina;
    public boolean hasBenzinaSpeciale;
    public boolean hasDiesel;
    public boolean hasDieselSpeciale;
    public boolean hasGpl;
    public boolean hasMetano;
    public String lastUpdate = "";
    /**
     * Route or location code. getMotorwayName, isHighway, isMaritime and isTopFuelWeb all compare
     * against this string, for example "A1a", "O" or "M".
     */
    public String type = "";
    public String phone = "";
    public String district = "";
    public String zip = "";
    public String user = "";
    public int photos;
    /**
     * Service letters checked one by one by getServicesDescription; only 's', 'a' and 'c' produce
     * output there.
     */
    public String services = "";
    public String orari = "";
    /**
     * The five sv* strings are kept as text rather than numbers. hasStreetView requires every one
     * of them to be non-empty before getStreetViewUrl builds a link.
     */
    public String svLat = "";
    public String svLon = "";
    public String svYaw = "";
    public String svPitch = "";
    public String svZoom = "";
    /**
     * Two-letter status code such as "AP" or "TC". It is read through getStatusType, where
     * onStrike takes precedence over it.
     */
    public String status = "";
    public boolean onStrike;
    /**
     * Searched by substring in findPromotion for a promotion's brand. An empty or null value means
     * no promotion can match.
     */
    public String tags = "";
    /**
     * Not a column of the stations table: it comes from the isfavourite expression in the
     * projection, which tests the joined favourites row. It is not written to a Parcel, so a
     * parcelled copy always starts as false.
     */
    private boolean favourite;

    /**
     * Cached for the whole process after the first call, so the package_name string from the first
     * Context passed in is used for every later call.
     */
    private static Uri contentUri;

    public static Uri getContentUri(Context context)
    {
        if (contentUri == null) {
            contentUri = Uri.parse("content://"
                    + context.getString(R.string.package_name) + ".dataprovider/stations");
        }
        return contentUri;
    }

    /**
     * Memo for getStatusType, filled on first call and never cleared, so later changes to status
     * or onStrike do not change its result. It is not parcelled, so a copy rebuilt from a Parcel
     * computes it again.
     */
    private StationStatus cachedStatus = null;

    //
    // Parcelable
    //

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        // The write order here is a wire format: the Parcel constructor reads each value back in
        // exactly this sequence, so adding, removing or reordering a field must be done on both
        // sides.
        p.writeString(created);
        p.writeInt(stationId);

        // The position is flattened to two doubles, latitude first, and the Parcel constructor
        // rebuilds a LatLng from them in that same order.
        p.writeDouble(position.latitude);
        p.writeDouble(position.longitude);

        p.writeString(company);
        p.writeString(name);
        p.writeString(address);
        p.writeString(cityName);
        // Booleans are written as bytes 1 or 0, because the reader compares each byte with 1.
        p.writeByte((byte) (hasBenzina ? 1 : 0));
        p.writeByte((byte) (hasBenzinaSpeciale ? 1 : 0));
        p.writeByte((byte) (hasDiesel ? 1 : 0));
        p.writeByte((byte) (hasDieselSpeciale ? 1 : 0));
        p.writeByte((byte) (hasGpl ? 1 : 0));
        p.writeByte((byte) (hasMetano ? 1 : 0));
        p.writeString(lastUpdate);
        p.writeString(type);
        p.writeString(phone);
        p.writeString(district);
        p.writeString(zip);
        p.writeString(user);
        p.writeInt(photos);
        p.writeString(services);
        p.writeString(orari);
        p.writeString(svLat);
        p.writeString(svLon);
        p.writeString(svYaw);
        p.writeString(svPitch);
        p.writeString(svZoom);
        p.writeString(status);
        p.writeByte((byte) (onStrike ? 1 : 0));
        p.writeString(tags);
    }

    /**
     * Required by the Parcelable contract so the platform can rebuild Stazione instances and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<Stazione> CREATOR = new Parcelable.Creator<Stazione>() {
        public Stazione createFromParcel(Parcel p)
        {
            return new Stazione(p);
        }

        public Stazione[] newArray(int size)
        {
            return new Stazione[size];
        }
    };

    /**
     * Reads by column position, not by name, so the cursor must have been queried with
     * StationColumns.projection. For example, index 2 is latitude, index 3 is longitude and index
     * 31 is the isfavourite flag.
     */
    public Stazione(Cursor c)
    {
        stationId = c.getInt(0);

        created = c.getString(1);
        position = new LatLng(c.getDouble(2), c.getDouble(3));

        company = c.getString(4);
        name = c.getString(5);
        address = c.getString(6);
        cityName = c.getString(7);

        // A flag is true only when the stored value is exactly 1; 0, NULL read as 0, or any other
        // number all give false.
        hasBenzina = c.getShort(8) == 1;
        hasBenzinaSpeciale = c.getShort(9) == 1;
        hasDiesel = c.getShort(10) == 1;
        hasDieselSpeciale = c.getShort(11) == 1;
        hasGpl = c.getShort(12) == 1;
        hasMetano = c.getShort(13) == 1;

        lastUpdate = c.getString(14);
        type = c.getString(15);
        phone = c.getString(16);
        district = c.getString(17);
        zip = c.getString(18);
        user = c.getString(19);
        // The photo count is read as a short and widened to int, so the stored count is limited to
        // the short range.
        photos = c.getShort(20);
        services = c.getString(21);
        orari = c.getString(22);
        svLat = c.getString(23);
        svLon = c.getString(24);
        svYaw = c.getString(25);
        svPitch = c.getString(26);
        svZoom = c.getString(27);
        status = c.getString(28);
        onStrike = c.getShort(29) == 1;
        tags = c.getString(30);
        favourite = c.getShort(31) == 1;
    }

    /**
     * Mirrors writeToParcel step by step. favourite and cachedStatus are not restored, so they
     * take their defaults of false and null.
     */
    public Stazione(Parcel p)
    {
        created = p.readString();
        stationId = p.readInt();

        // Java evaluates constructor arguments left to right, so the first double read becomes the
        // latitude, as writeToParcel wrote it.
        position = new LatLng(p.readDouble(), p.readDouble());

        company = p.readString();
        name = p.readString();
        address = p.readString();
        cityName = p.readString();
        hasBenzina = p.readByte() == 1;
        hasBenzinaSpeciale = p.readByte() == 1;
        hasDiesel = p.readByte() == 1;
        hasDieselSpeciale = p.readByte() == 1;
        hasGpl = p.readByte() == 1;
        hasMetano = p.readByte() == 1;
        lastUpdate = p.readString();
        type = p.readString();
        phone = p.readString();
        district = p.readString();
        zip = p.readString();
        user = p.readString();
        photos = p.readInt();
        services = p.readString();
        orari = p.readString();
        svLat = p.readString();
        svLon = p.readString();
        svYaw = p.readString();
        svPitch = p.readString();
        svZoom = p.readString();
        status = p.readString();
        onStrike = p.readByte() == 1;
        tags = p.readString();
    }

    /**
     * Leaves every string at its declared default, most of them empty, and position unset. The
     * caller must fill position before calling writeToParcel or toContentValues.
     */
    public Stazione()
    {
    }

    /**
     * The order of this array fixes the column indices that the Cursor constructor depends on, so
     * entries must never be reordered without updating that constructor.
     */
    public static class StationColumns implements BaseColumns
    {
        /**
         * Each column is qualified with the table name because the last expression refers to a
         * favourites table that must also be in the query, and an unqualified stationID would be
         * ambiguous with it. The expression gives 1 when a matching favourites row exists and 0
         * otherwise.
         */
        public static final String projection[] = {
                DbStations.TABLE_NAME + "." + DbStations.COL_STATION_ID,
                DbStations.TABLE_NAME + "." + DbStations.COL_CREATED,
                DbStations.TABLE_NAME + "." + DbStations.COL_LATITUDE,
                DbStations.TABLE_NAME + "." + DbStations.COL_LONGITUDE,
                DbStations.TABLE_NAME + "." + DbStations.COL_COMPANY,
                DbStations.TABLE_NAME + "." + DbStations.COL_NAME,
                DbStations.TABLE_NAME + "." + DbStations.COL_ADDRESS,
                DbStations.TABLE_NAME + "." + DbStations.COL_CITY_NAME,
                DbStations.TABLE_NAME + "." + DbStations.COL_HAS_B,
                DbStations.TABLE_NAME + "." + DbStations.COL_HAS_C,
                DbStations.TABLE_NAME + "." + DbStations.COL_HAS_D,
                DbStations.TABLE_NAME + "." + DbStations.COL_HAS_E,
                DbStations.TABLE_NAME + "." + DbStations.COL_HAS_G,
                DbStations.TABLE_NAME + "." + DbStations.COL_HAS_M,
                DbStations.TABLE_NAME + "." + DbStations.COL_LAST_UPDATE,
                DbStations.TABLE_NAME + "." + DbStations.COL_TYPE,
                DbStations.TABLE_NAME + "." + DbStations.COL_PHONE,
                DbStations.TABLE_NAME + "." + DbStations.COL_DISTRICT,
                DbStations.TABLE_NAME + "." + DbStations.COL_ZIP,
                DbStations.TABLE_NAME + "." + DbStations.COL_USER,
                DbStations.TABLE_NAME + "." + DbStations.COL_PHOTOS,
                DbStations.TABLE_NAME + "." + DbStations.COL_SERVICES,
                DbStations.TABLE_NAME + "." + DbStations.COL_ORARI,
                DbStations.TABLE_NAME + "." + DbStations.COL_SV_LAT,
                DbStations.TABLE_NAME + "." + DbStations.COL_SV_LON,
                DbStations.TABLE_NAME + "." + DbStations.COL_SV_YAW,
                DbStations.TABLE_NAME + "." + DbStations.COL_SV_PITCH,
                DbStations.TABLE_NAME + "." + DbStations.COL_SV_ZOOM,
                DbStations.TABLE_NAME + "." + DbStations.COL_STATUS,
                DbStations.TABLE_NAME + "." + DbStations.COL_ONSTRIKE,
                DbStations.TABLE_NAME + "." + DbStations.COL_TAGS,
                "favourites.stationID NOTNULL as isfavourite",
        };
    }

    //
    // Static methods
    //

    public static int getCompanyIcon(CompanyCode code)
    {
        // Maps a code to its logo drawable. F2, GA, IN, OI, RA and unknown have no case here, so
        // they get the default drawable. QP uses the ba_4p image, matching the raw "4P" code that
        // parseCompanyCode turns into QP.
        switch (code) {
            case QP:
                return R.drawable.ba_4p;
            case AG:
                return R.drawable.ba_ag;
            case AP:
                return R.drawable.ba_ap;
            case AU:
                return R.drawable.ba_au;
            case AV:
                return R.drawable.ba_av;
            case BE:
                return R.drawable.ba_be;
            case BP:
                return R.drawable.ba_bp;
            case BZ:
                return R.drawable.ba_bz;
            case CC:
                return R.drawable.ba_cc;
            case CA:
                return R.drawable.ba_ca;
            case CB:
                return R.drawable.ba_cb;
            case CO:
                return R.drawable.ba_co;
            case CL:
                return R.drawable.ba_cl;
            case DA:
                return R.drawable.ba_da;
            case SP:
                return R.drawable.ba_sp;
            case EY:
                return R.drawable.ba_ey;
            case EP:
                return R.drawable.ba_ep;
            case ER:
                return R.drawable.ba_er;
            case ES:
                return R.drawable.ba_es;
            case EW:
                return R.drawable.ba_ew;


            case FG:
                return R.drawable.ba_fg;

            case FL:
                return R.drawable.ba_fl;
            case GP:
                return R.drawable.ba_gp;
            case NP:
                return R.drawable.ba_np;

            case H6:
                return R.drawable.ba_h6;
            case IC:
                return R.drawable.ba_ic;
            case IE:
                return R.drawable.ba_ie;
            case IP:
                return R.drawable.ba_ip;
            case IS:
                return R.drawable.ba_is;
            case KT:
                return R.drawable.ba_kt;
            case LO:
                return R.drawable.ba_lo;
            case XC:
                return R.drawable.ba_xc;
            case ME:
                return R.drawable.ba_me;
            case MI:
                return R.drawable.ba_mi;
            case MP:
                return R.drawable.ba_mp;
            case MO:
                return R.drawable.ba_mo;
            case NO:
                return R.drawable.ba_no;
            case OM:
                return R.drawable.ba_om;
            case PA:
                return R.drawable.ba_pa;
            case PE:
                return R.drawable.ba_pe;
            case Q8:
                return R.drawable.ba_q8;
            case RE:
                return R.drawable.ba_re;
            case SC:
                return R.drawable.ba_sc;
            case SF:
                return R.drawable.ba_sf;
            case SH:
                return R.drawable.ba_sh;
            case SM:
                return R.drawable.ba_sm;
            case TA:
                return R.drawable.ba_ta;
            case TE:
                return R.drawable.ba_te;
            case TO:
                return R.drawable.ba_to;
            case VE:
                return R.drawable.ba_ve;

            case XO:
                return R.drawable.ba_xo;
            case AR:
                return R.drawable.ba_ar;
            case CF:
                return R.drawable.ba_cf;
        }

        // Reached for every code that has no case in the switch above.
        return R.drawable.ba_default;
    }

    public static String getCompanyLabel(CompanyCode code)
    {
        // Every constant except unknown has a case here, so only unknown reaches the fallback
        // label below.
        switch (code) {
            case QP:
                return "Quattropetroli";
            case AG:
                return "Eni";
            case AP:
                return "Api";
            case AU:
                return "Auchan";
            case AV:
                return "Avia";
            case BE:
                return "Beyfin";
            case BP:
                return "Basile Petroli";
            case BZ:
                return "Benza";
            case CC:
                return "Cancellieri";
            case CA:
                return "Centro Calor";
            case CB:
                return "Carbotrade Gas";
            case CO:
                return "Costantin";
            case CL:
                return "C&C Petroli";
            case DA:
                return "Dam Carburanti";
            case SP:
                return "Energia Siciliana";
            case EY:
                return "Energyca";
            case EP:
                return "Enerpetroli";
            case ER:
                return "ERG";
            case ES:
                return "Esso";
            case EW:
                return "Ewa";
            case F2:
                return "Fiamma 2000";
            case FG:
                return "Facomgas";
            case FL:
                return "Fly";
            case GA:
                return "Galoil";
            case GP:
                return "Gazzaniga";
            case NP:
                return "GNP";
            case H6:
                return "H6";
            case IC:
                return "ICM";
            case IE:
                return "IES";
            case IN:
                return "Indipendente";
            case IP:
                return "IP";
            case IS:
                return "IperStation";
            case KT:
                return "Kerotris";
            case LO:
                return "Loro";
            case XC:
                return "Maxcom";
            case ME:
                return "Metano";
            case MI:
                return "Mirina";
            case MP:
                return "MP";
            case MO:
                return "MyOil";
            case NO:
                return "Noaloil";
            case OI:
                return "Oil Italia";
            case OM:
                return "OMV";
            case PA:
                return "Pannarale";
            case PE:
                return "Petrolchimica Sud";
            case Q8:
                return "Q8";
            case RA:
                return "Ratti";
            case RE:
                return "Repsol";
            case SC:
                return "Sconosciuta";
            case SF:
                return "Sia Fuel";
            case SH:
                return "Shell";
            case SM:
                return "San Marco Petroli";
            case TA:
                return "Tamoil";
            case TE:
                return "Total Erg";
            case TO:
                return "Total";
            case VE:
                return "Vega";
            case XO:
                return "Xoil";
            case AR:
                return "Al Risparmio";
            case CF:
                return "Carrefour";
        }

        return "Sconosciuto";
    }

    /**
     * Parses by exact enum name, so "ES" gives ES. "4P" cannot be an enum constant name because
     * Java identifiers cannot start with a digit, so it is handled as a special case and mapped to
     * QP. Any other unmatched value, such as "xx", gives unknown.
     */
    public static CompanyCode parseCompanyCode(String value)
    {
        CompanyCode code;
        try {
            code = CompanyCode.valueOf(value);
        } catch (Exception e) {
            code = value.equals("4P") ? CompanyCode.QP : CompanyCode.unknown;
        }
        return code;
    }

    /**
     * Sorts by city name, case-sensitively. Within the same city it sorts by address, ignoring
     * case, so two stations in one city with addresses "via b" and "Via A" are ordered "Via A"
     * first.
     */
    public static Comparator<? super Stazione> cityComparator()
    {
        return new Comparator<Stazione>() {
            public int compare(Stazione s1, Stazione s2)
            {
                // The tie-breaker runs only on exactly equal city names. Cities differing only in
                // case are ordered by compareTo, so "Roma" sorts before "roma".
                return s1.cityName.equals(s2.cityName)
                        ? s1.address.compareToIgnoreCase(s2.address)
                        : s1.cityName.compareTo(s2.cityName);
            }
        };
    }

    /**
     * Same pattern as cityComparator: raw company code first, case-sensitively, then the station
     * name, ignoring case, within one company.
     */
    public static Comparator<? super Stazione> companyNameComparator()
    {
        return new Comparator<Stazione>() {
            public int compare(Stazione s1, Stazione s2)
            {
                return s1.company.equals(s2.company)
                        ? s1.name.compareToIgnoreCase(s2.name)
                        : s1.company.compareTo(s2.company);
            }
        };
    }

    /**
     * Private schema constants. Only this class builds SQL or ContentValues from them, and
     * StationColumns exposes them in projection order.
     */
    private static class DbStations implements BaseColumns
    {
        public static final String TABLE_NAME = "stations";

        public static final String COL_STATION_ID = "stationID";
        public static final String COL_CREATED = "created";
        public static final String COL_LATITUDE = "latitude";
        public static final String COL_LONGITUDE = "longitude";
        public static final String COL_COMPANY = "company";
        public static final String COL_NAME = "name";
        public static final String COL_ADDRESS = "address";
        public static final String COL_CITY_NAME = "city_name";
        public static final String COL_HAS_B = "has_b";
        public static final String COL_HAS_C = "has_c";
        public static final String COL_HAS_D = "has_d";
        public static final String COL_HAS_E = "has_e";
        public static final String COL_HAS_G = "has_g";
        public static final String COL_HAS_M = "has_m";
        public static final String COL_LAST_UPDATE = "last_update";
        public static final String COL_TYPE = "type";
        public static final String COL_PHONE = "phone";
        public static final String COL_DISTRICT = "district";
        public static final String COL_ZIP = "zip";
        public static final String COL_USER = "user";
        public static final String COL_PHOTOS = "photos";
        public static final String COL_SERVICES = "services";
        public static final String COL_ORARI = "orari";
        public static final String COL_SV_LAT = "sv_lat";
        public static final String COL_SV_LON = "sv_lon";
        public static final String COL_SV_YAW = "sv_yaw";
        public static final String COL_SV_PITCH = "sv_pitch";
        public static final String COL_SV_ZOOM = "sv_zoom";
        public static final String COL_STATUS = "status";
        public static final String COL_ONSTRIKE = "onstrike";
        public static final String COL_TAGS = "tags";
    }

    /**
     * Builds the stations table only if it is absent, so calling this on an existing database
     * leaves its data in place. The context parameter is not used.
     */
    public static final void createTable(SQLiteDatabase db, Context context)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(DbStations.TABLE_NAME)
                .append(" (")
                .append(DbStations.COL_STATION_ID).append(" INTEGER PRIMARY KEY, ")
                .append(DbStations.COL_CREATED)
                .append(" INTEGER DEFAULT CURRENT_TIMESTAMP, ")
                .append(DbStations.COL_LATITUDE).append(" DOUBLE, ")
                .append(DbStations.COL_LONGITUDE).append(" DOUBLE, ")
                .append(DbStations.COL_COMPANY).append(" TEXT, ")
                .append(DbStations.COL_NAME).append(" TEXT, ")
                .append(DbStations.COL_ADDRESS).append(" TEXT, ")
                .append(DbStations.COL_CITY_NAME).append(" TEXT, ")
                .append(DbStations.COL_HAS_B).append(" BOOLEAN, ")
                .append(DbStations.COL_HAS_C).append(" BOOLEAN, ")
                .append(DbStations.COL_HAS_D).append(" BOOLEAN, ")
                .append(DbStations.COL_HAS_E).append(" BOOLEAN, ")
                .append(DbStations.COL_HAS_G).append(" BOOLEAN, ")
                .append(DbStations.COL_HAS_M).append(" BOOLEAN, ")
                .append(DbStations.COL_LAST_UPDATE).append(" TEXT, ")
                .append(DbStations.COL_TYPE).append(" TEXT, ")
                .append(DbStations.COL_PHONE).append(" TEXT, ")
                .append(DbStations.COL_DISTRICT).append(" TEXT, ")
                .append(DbStations.COL_ZIP).append(" TEXT, ")
                .append(DbStations.COL_USER).append(" TEXT, ")
                .append(DbStations.COL_PHOTOS).append(" INTEGER, ")
                .append(DbStations.COL_SERVICES).append(" TEXT, ")
                .append(DbStations.COL_ORARI).append(" TEXT, ")
                .append(DbStations.COL_SV_LAT).append(" TEXT, ")
                .append(DbStations.COL_SV_LON).append(" TEXT, ")
                .append(DbStations.COL_SV_YAW).append(" TEXT, ")
                .append(DbStations.COL_SV_PITCH).append(" TEXT, ")
                .append(DbStations.COL_SV_ZOOM).append(" TEXT, ")
                .append(DbStations.COL_STATUS).append(" TEXT, ")
                .append(DbStations.COL_ONSTRIKE).append(" BOOLEAN, ")
                .append(DbStations.COL_TAGS).append(" TEXT ")
                .append(");");

        // The table must exist before the index statement that follows can reference it.
        db.execSQL(sql.toString());

        // Indexes latitude alone, which can speed up queries that filter on a latitude range.
        db.execSQL("CREATE INDEX IF NOT EXISTS lat_long ON " + DbStations.TABLE_NAME
                        + " (" + DbStations.COL_LATITUDE + ");"
        );
    }

    /**
     * Only schemas older than version 14 change. Versions 12 and 13 are migrated in place, while
     * anything older is dropped and rebuilt, which discards every stored station. For example,
     * oldVersion 13 gains the tags column and keeps its rows, while oldVersion 5 starts empty.
     */
    public static void upgradeTable(
            SQLiteDatabase db, Context context, int oldVersion, int newVersion)
    {
        if (oldVersion < 14) {
            if (oldVersion >= 12) {
                // The index is dropped and created again so that it is defined on latitude alone,
                // whatever definition it had before.
                db.execSQL("DROP INDEX IF EXISTS lat_long;");

                db.execSQL("CREATE INDEX IF NOT EXISTS lat_long ON " + DbStations.TABLE_NAME
                                + " (" + DbStations.COL_LATITUDE + ");"
                );

                // The column is added without a type, so it takes SQLite's default affinity.
                // Existing rows get NULL in tags, which findPromotion treats as having no tags.
                db.execSQL("ALTER TABLE " + DbStations.TABLE_NAME + " ADD COLUMN "
                        + DbStations.COL_TAGS + ";"
                );
            } else {
                // Dropping the table removes its data, and the index is dropped as well before
                // createTable recreates both from scratch.
                db.execSQL("DROP TABLE IF EXISTS " + DbStations.TABLE_NAME + ";");
                db.execSQL("DROP INDEX IF EXISTS lat_long;");

                createTable(db, context);
            }
        }
    }

    /**
     * Queries the provider for one row by appending stationId to the content URI. It returns null
     * when no row matches or when any exception is thrown, so callers must handle null rather than
     * catch errors.
     */
    public static Stazione loadStation(Context context, int stationId)
    {
        Stazione station = null;
        Cursor c = null;

        try {
            Uri uri =
                    ContentUris.withAppendedId(Stazione.getContentUri(context), stationId);

            String whereClause = null;
            String sortOrder = null;

            c = context.getContentResolver()
                    .query(uri, StationColumns.projection, whereClause, null, sortOrder);

            // Only the first row is used; the cursor is closed as soon as it has been read.
            if (c.moveToFirst()) {
                station = new Stazione(c);
                c.close();
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor on every path that did not close it already, including when an
            // exception is thrown. The isClosed check stops the cursor from being closed twice
            // after a successful read.
            if ((c != null) && (c.isClosed() == false)) {
                c.close();
            }
        }

        return station;
    }

    /**
     * Persists the favourite flag through StationDatabase. It does not change any in-memory
     * Stazione, so callers also need setFavourite or toggleFavourite to keep an instance in step.
     */
    public static void updateFavourite(Context context, Integer stationId, boolean favourite)
    {
        if (favourite) {
            StationDatabase.addFavourite(context, stationId);
        } else {
            StationDatabase.removeFavourite(context, stationId);
        }
    }

    /**
     * Returns the first promotion in list order that passes every test: the station has tags, the
     * promotion's tag equals the raw company code, the station's tags contain the brand as a
     * substring, and the current time is after startDate and before endDate in the device's
     * default time zone. Otherwise it returns null.
     */
    public Promotion findPromotion(List<Promotion> promotions)
    {
        if ((tags != null) && (tags.length() > 0)) {
            if ((promotions != null) && (promotions.isEmpty() == false)) {
                for (Promotion promo : promotions) {
                    if (promo.tag.equals(company)) {
                        if (tags.contains(promo.brand)) {
                            if (promo.startDate.isInThePast(TimeZone.getDefault())
                                    && promo.endDate.isInTheFuture(TimeZone.getDefault())) {
                                return promo;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Formats the station id and a photo offset into the thumbnail address. The offset selects
     * which photo is shown, so values from 0 up to photos minus one cover the available pictures.
     */
    public String getThumbnailUrl(int offset)
    {
        return String.format(
                "http://www.pumpfinder.example/uploads/show.php?id=%1$d&size=th&offset=%2$d",
                stationId, offset);
    }

    /**
     * Returns null unless all five Street View strings are present. Placeholder indices pick width
     * and height for size, lat and lon for location, yaw for heading and pitch for pitch. For
     * example, width 640, height 320, lat "45.1" and lon "9.2" give size=640x320 and
     * location=45.1,9.2.
     */
    public String getStreetViewUrl(int width, int height)
    {
        if (hasStreetView()) {
            return String.format(Locale.getDefault(),
                    "https://maps.googleapis.com/maps/api/streetview?size=%6$dx%7$d&location=%1$s,%2$s&heading=%4$s&pitch=%5$s",
                    svLat,
                    svLon,
                    svZoom,
                    svYaw,
                    svPitch,
                    width,
                    height);
        } else {
            return null;
        }
    }

    /**
     * Each letter found anywhere in services adds one label, always in the order s, a, c, whatever
     * order the letters appear in. For example, "cs" gives two labels joined by ", ".
     */
    public String getServicesDescription(Resources res)
    {
        StringBuilder sb = new StringBuilder();
        if (services.contains("s")) {
            sb.append(res.getString(R.string.service_cs)).append(", ");
        }
        if (services.contains("a")) {
            sb.append(res.getString(R.string.service_ss)).append(", ");
        }
        if (services.contains("c")) {
            sb.append(res.getString(R.string.service_notturno)).append(", ");
        }
        // Strips the trailing ", " left by the last label. An empty builder is left empty, so a
        // station without these letters gets an empty string.
        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    /**
     * Sets only the flag that matches fuel; the other flags are untouched.
     */
    public void enableFuel(FuelType fuel)
    {
        switch (fuel) {
            case Benzina:
                hasBenzina = true;
                break;
            case BenzinaSpeciale:
                hasBenzinaSpeciale = true;
                break;
            case Diesel:
                hasDiesel = true;
                break;
            case DieselSpeciale:
                hasDieselSpeciale = true;
                break;
            case Metano:
                hasMetano = true;
                break;
            case GPL:
                hasGpl = true;
                break;
        }
    }

    /**
     * Clears only the flag that matches fuel, as the reverse of enableFuel.
     */
    public void disableFuel(FuelType fuel)
    {
        switch (fuel) {
            case Benzina:
                hasBenzina = false;
                break;
            case BenzinaSpeciale:
                hasBenzinaSpeciale = false;
                break;
            case Diesel:
                hasDiesel = false;
                break;
            case DieselSpeciale:
                hasDieselSpeciale = false;
                break;
            case Metano:
                hasMetano = false;
                break;
            case GPL:
                hasGpl = false;
                break;
        }
    }

    /**
     * Each letter turns its flag on, and letters that are not recognized are ignored. Flags are
     * never cleared, so calling this twice merges both sets. For example, "bdg" sets hasBenzina,
     * hasDiesel and hasGpl.
     */
    public void enableFuelFromCodes(String fuelCodes)
    {
        for (char code : fuelCodes.toCharArray()) {
            switch (code) {
                case 'b':
                    hasBenzina = true;
                    break;
                case 'c':
                    hasBenzinaSpeciale = true;
                    break;
                case 'd':
                    hasDiesel = true;
                    break;
                case 'e':
                    hasDieselSpeciale = true;
                    break;
                case 'm':
                    hasMetano = true;
                    break;
                case 'g':
                    hasGpl = true;
                    break;
            }
        }
    }

    // Returns 1 when saved, 3 when saving is not allowed, 2 on error
    public int saveStation(Context context)
    {
        // Any exception during canSave, toContentValues or the insert, such as an unset position
        // or a provider failure, is turned into result 2.
        try {
            if (canSave(context)) {
                Uri baseUri = Stazione.getContentUri(context);

                ContentValues values = toContentValues();
                // The insert goes through the content provider, so conflict handling for an
                // existing stationID is decided by the provider.
                context.getContentResolver().insert(baseUri, values);
                return 1;
            } else {
                return 3;
            }
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Always true in this class, so saveStation can return 3 only when a subclass overrides this
     * check.
     */
    public boolean canSave(Context context)
    {
        return true;
    }

    /**
     * Flips only the in-memory flag and returns the new value. Storing the change is left to
     * updateFavourite.
     */
    public boolean toggleFavourite()
    {
        setFavourite(!favourite);
        return favourite;
    }

    @Override
    public String getLabel()
    {
        return name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * The referrer is appended as given when it is not null. For example, id 42 with referrer
     * "app" ends in /42?ref=app.
     */
    public String getShareUrl(String referrer)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("http://www.pumpfinder.example/distributori/").append(stationId);
        if (referrer != null) {
            sb.append("?ref=").append(referrer);
        }
        return sb.toString();
    }

    public boolean hasAnyFuel()
    {
        return hasBenzina || hasBenzinaSpeciale || hasDiesel || hasDieselSpeciale
                || hasMetano || hasGpl;
    }

    /**
     * Street View is treated as available only when all five strings are non-empty; a null or
     * empty value in any of them makes it false.
     */
    public boolean hasStreetView()
    {
        return !TextUtils.isEmpty(svLat) && !TextUtils.isEmpty(svLon)
                && !TextUtils.isEmpty(svYaw) && !TextUtils.isEmpty(svPitch)
                && !TextUtils.isEmpty(svZoom);
    }

    public boolean isFavourite()
    {
        return favourite;
    }

    /**
     * True for every type other than "O", "M" and the web-source marker, so an empty type also
     * counts as a highway.
     */
    public boolean isHighway()
    {
        return (type.compareTo("O") != 0) && (type.compareTo("M") != 0)
                && !type.equals("topfuelweb.com");
    }

    public boolean isMaritime()
    {
        return type.equals("M");
    }

    public boolean isTopFuelWeb()
    {
        return type.equals("topfuelweb.com");
    }

    /**
     * Lists names in the fixed order Benzina, BenzinaSpeciale, Diesel, DieselSpeciale, Metano,
     * GPL, then strips the trailing ", ". If no flag is set, the result is an empty string.
     */
    public String getFuelTypeNames()
    {
        StringBuilder sb = new StringBuilder();
        if (hasBenzina) {
            sb.append(FuelType.Benzina.toString()).append(", ");
        }
        if (hasBenzinaSpeciale) {
            sb.append(FuelType.BenzinaSpeciale.toString()).append(", ");
        }
        if (hasDiesel) {
            sb.append(FuelType.Diesel.toString()).append(", ");
        }
        if (hasDieselSpeciale) {
            sb.append(FuelType.DieselSpeciale.toString()).append(", ");
        }
        if (hasMetano) {
            sb.append(FuelType.Metano.toString()).append(", ");
        }
        if (hasGpl) {
            sb.append(FuelType.GPL.toString()).append(", ");
        }
        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    /**
     * Compares type against each code in turn and returns the first matching label. Any code not
     * listed is returned unchanged, so "A1a" gives its route label while "X9" gives "X9".
     */
    public String getMotorwayName()
    {
        return type.equals("A4b") ? "A4 Trieste - Torino"
                : type.equals("A1b") ? "A1 Napoli - Milano"
                : type.equals("A1a") ? "A1 Milano - Napoli"
                : type.equals("A4a") ? "A4 Torino - Trieste"
                : type.equals("A7b") ? "A7 Genova - Milano"
                : type.equals("A8a") ? "A8 Milano - Varese"
                : type.equals("A8b") ? "A8 Varese - Milano"
                : type.equals("A9a") ? "A9 Lainate - Como - Chiasso"
                : type.equals("A9b") ? "A9 Chiasso - Como - Lainate"
                : type.equals("A10a") ? "A10 Genova - Ventimiglia"
                : type.equals("A10b") ? "A10 Ventimiglia - Genova"
                : type.equals("A11a") ? "A11 Firenze - Pisa Nord"
                : type.equals("A11b") ? "A11 Pisa Nord - Firenze"
                : type.equals("A12a") ? "A12 Genova - Rosignano"
                : type.equals("A12b") ? "A12 Rosignano - Genova"
                : type.equals("A12c") ? "A12 Roma - Civitavecchia"
                : type.equals("A12d") ? "A12 Civitavecchia - Roma"
                : type.equals("A13a") ? "A13 Bologna - Padova"
                : type.equals("A13b") ? "A13 Padova - Bologna"
                : type.equals("A14a") ? "A14 Bologna - Taranto"
                : type.equals("A14b") ? "A14 Taranto - Bologna"
                : type.equals("A16a") ? "A16 Napoli - Canosa"
                : type.equals("A16b") ? "A16 Canosa - Napoli"
                : type.equals("A23a") ? "A23 Udine - Tarvisio"
                : type.equals("A23b") ? "A23 Tarvisio - Udine"
                : type.equals("A26a") ? "A26 Voltri - Gravellona"
                : type.equals("A26b") ? "A26 Gravellona - Voltri"
                : type.equals("A27a") ? "A27 Venezia - Belluno"
                : type.equals("A27b") ? "A27 Belluno - Venezia"
                : type.equals("A30a") ? "A30 Caserta - Salerno"
                : type.equals("A30b") ? "A30 Salerno - Caserta"
                : type.equals("A3a") ? "A3 Napoli - Reggio Calabria"
                : type.equals("A3b") ? "A3 Reggio Calabria - Napoli"
                : type.equals("A2a") ? "A2 Roma - Napoli"
                : type.equals("A2b") ? "A2 Napoli - Roma"
                : type.equals("A5a") ? "A5 Torino - Aosta - Monte Bianco"
                : type.equals("A6a") ? "A6 Torino - Savona"
                : type.equals("A6b") ? "A6 Savona - Torino"
                : type.equals("A15a") ? "A15 Parma - La Spezia"
                : type.equals("A7a") ? "A7 Milano - Genova"
                : type.equals("A15b") ? "A15 La Spezia - Parma"
                : type.equals("A18a") ? "A18 Messina - Catania"
                : type.equals("A18b") ? "A18 Catania - Messina"
                : type.equals("A19a") ? "A19 Palermo - Catania"
                : type.equals("A19b") ? "A19 Catania - Palermo"
                : type.equals("A20a") ? "A20 Messina - Palermo"
                : type.equals("A20b") ? "A20 Palermo - Messina"
                : type.equals("A21a") ? "A21 Torino - Piacenza - Brescia"
                : type.equals("A21b") ? "A21 Brescia - Piacenza - Torino"
                : type.equals("A22a") ? "A22 Brennero - Modena"
                : type.equals("A22b") ? "A22 Modena - Brennero"
                : type.equals("A24a") ? "A24 Roma - L'Aquila - Teramo"
                : type.equals("A24b") ? "A24 Teramo - L'Aquila - Roma"
                : type.equals("A25a") ? "A25 Pescara - Torano"
                : type.equals("A25b") ? "A25 Torano - Pescara"
                : type.equals("A28a") ? "A28 Conegliano - Portogruaro"
                : type.equals("A28b") ? "A28 Portogruaro - Conegliano"
                : type.equals("A29a") ? "A29 Palermo - Mazara del Vallo"
                : type.equals("A29b") ? "A29 Mazara del Vallo - Palermo"
                : type.equals("A31a") ? "A31 Piovene Rocchette - Vicenza"
                : type.equals("A31b") ? "A31  Vicenza - Piovene Rocchette"
                : type.equals("A32a") ? "A32 Torino - Bardonecchia"
                : type.equals("A32b") ? "A32 Bardonecchia - Torino"
                : type.equals("O") ? " Viabilit\u00e8 ordinaria"
                : type.equals("A5b") ? "A5 Monte Bianco - Aosta - Torino"
                : type.equals("A50a") ? "A50 Tang. Ovest Milano, Viboldone - Arese"
                : type.equals("A50b") ? "A50 Tang. Ovest Milano, Arese - Viboldone"
                : type.equals("A51a") ? "A51 Tang. Est Milano, San Donato - Usmate"
                : type.equals("A51b") ? "A51 Tang. Est Milano, Usmate - San Donato"
                : type.equals("A52a")
                ? "A52 Tang. Nord Milano, Sesto S. Giov. - Paderno Dugn."
                : type.equals("A52b")
                ? "A52 Tang. Nord Milano, Paderno Dugn. - Sesto S. Giov."
                : type.equals("M") ? "Marittimo"
                : type.equals("D18a") ? "D18 Diramazione A1 - Roma Nord"
                : type.equals("D18b") ? "D18 Diramazione Roma Nord - A1"
                : type.equals("D19a") ? "D19 Diramazione A1 - Roma Sud"
                : type.equals("D19b") ? "D19 Diramazione Roma Sud - A1"
                : type.equals("R05a") ? "R05 Raccordo A1 - Piazzale Corvetto"
                : type.equals("R05b") ? "R05 Raccordo Piazzale Corvetto - A1"
                : type.equals("D14a") ? "D14 Diramazione A14 - Ravenna"
                : type.equals("D14b") ? "D14 Diramazione Ravenna - A14"
                : type.equals("D55a") ? "D55 Diramazione A55 - Pinerolo"
                : type.equals("D55b") ? "D55 Diramazione Pinerolo - A55"
                : type;
    }

    /**
     * Changes only the in-memory flag; it does not write to the favourites table.
     */
    public void setFavourite(boolean favourite)
    {
        this.favourite = favourite;
    }

    /**
     * Parses the raw company string again on every call, so it always follows the current value of
     * company.
     */
    public CompanyCode getCompanyCode()
    {
        return parseCompanyCode(company);
    }

    public String getCompanyDisplayName()
    {
        return getCompanyLabel(getCompanyCode());
    }

    /**
     * Decides the status once and caches it. A null status gives APERTO even when onStrike is
     * true, because the null check comes first. Otherwise onStrike wins over any code, so "TC"
     * with onStrike gives SCIOPERO. An unknown code such as "XX" falls back to APERTO.
     */
    public StationStatus getStatusType()
    {
        if (cachedStatus != null) {
            return cachedStatus;
        } else if (status == null) {
            cachedStatus = StationStatus.APERTO;
        } else if (onStrike) {
            cachedStatus = StationStatus.SCIOPERO;
        } else {
            if (status.equals("AP")) {
                cachedStatus = StationStatus.APERTO;
            } else if (status.equals("TC")) {
                cachedStatus = StationStatus.TEMP_CHIUSO;
            } else if (status.equals("DC")) {
                cachedStatus = StationStatus.DEF_CHIUSO;
            } else if (status.equals("IA")) {
                cachedStatus = StationStatus.IN_APERTURA;
            } else if (status.equals("IC")) {
                cachedStatus = StationStatus.IN_COSTRUZIONE;
            } else {
                cachedStatus = StationStatus.APERTO;
            }
        }

        return cachedStatus;
    }

    /**
     * Uses two passes: the first counts the set flags to size the array exactly, and the second
     * fills it in the same order as getFuelTypeNames. For example, hasDiesel and hasGpl give the
     * two-element array [Diesel, GPL]. With no flags set it returns an empty array, not null.
     */
    public FuelType[] getFuelTypes()
    {
        int fuelCount = 0;
        if (hasBenzina) {
            fuelCount += 1;
        }
        if (hasBenzinaSpeciale) {
            fuelCount += 1;
        }
        if (hasDiesel) {
            fuelCount += 1;
        }
        if (hasDieselSpeciale) {
            fuelCount += 1;
        }
        if (hasMetano) {
            fuelCount += 1;
        }
        if (hasGpl) {
            fuelCount += 1;
        }

        FuelType[] fuelTypes = new FuelType[fuelCount];

        int index = 0;
        if (hasBenzina) {
            fuelTypes[index] = FuelType.Benzina;
            ++index;
        }
        if (hasBenzinaSpeciale) {
            fuelTypes[index] = FuelType.BenzinaSpeciale;
            ++index;
        }
        if (hasDiesel) {
            fuelTypes[index] = FuelType.Diesel;
            ++index;
        }
        if (hasDieselSpeciale) {
            fuelTypes[index] = FuelType.DieselSpeciale;
            ++index;
        }
        if (hasMetano) {
            fuelTypes[index] = FuelType.Metano;
            ++index;
        }
        // The last branch does not advance index because no later slot remains to be filled.
        if (hasGpl) {
            fuelTypes[index] = FuelType.GPL;
        }

        return fuelTypes;
    }

    /**
     * Maps every persisted field to its column for an insert. created is left out so the table
     * default applies, and favourite is left out because it lives in the favourites table.
     * Booleans are put as Boolean values, which the Cursor constructor reads back as 1 for true.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(DbStations.COL_STATION_ID, stationId);
        values.put(DbStations.COL_LATITUDE, position.latitude);
        values.put(DbStations.COL_LONGITUDE, position.longitude);
        values.put(DbStations.COL_COMPANY, company);
        values.put(DbStations.COL_NAME, name);
        values.put(DbStations.COL_ADDRESS, address);
        values.put(DbStations.COL_CITY_NAME, cityName);
        values.put(DbStations.COL_HAS_B, hasBenzina);
        values.put(DbStations.COL_HAS_C, hasBenzinaSpeciale);
        values.put(DbStations.COL_HAS_D, hasDiesel);
        values.put(DbStations.COL_HAS_E, hasDieselSpeciale);
        values.put(DbStations.COL_HAS_G, hasGpl);
        values.put(DbStations.COL_HAS_M, hasMetano);
        values.put(DbStations.COL_LAST_UPDATE, lastUpdate);
        values.put(DbStations.COL_TYPE, type);
        values.put(DbStations.COL_PHONE, phone);
        values.put(DbStations.COL_DISTRICT, district);
        values.put(DbStations.COL_ZIP, zip);
        values.put(DbStations.COL_USER, user);
        values.put(DbStations.COL_PHOTOS, photos);
        values.put(DbStations.COL_SERVICES, services);
        values.put(DbStations.COL_ORARI, orari);
        values.put(DbStations.COL_SV_LAT, svLat);
        values.put(DbStations.COL_SV_LON, svLon);
        values.put(DbStations.COL_SV_YAW, svYaw);
        values.put(DbStations.COL_SV_PITCH, svPitch);
        values.put(DbStations.COL_SV_ZOOM, svZoom);
        values.put(DbStations.COL_STATUS, status);
        values.put(DbStations.COL_ONSTRIKE, onStrike);
        values.put(DbStations.COL_TAGS, tags);
        return values;
    }

    public String getCacheKey()
    {
        // The key is the icon resource id, then "1" or "0" for favourite, then the drawn status.
        // Example: a favourite open station gives the id followed by "1APERTO"; a striking one
        // gives "1SCIOPERO" whatever its raw status.
        return new StringBuilder().append(getCompanyIcon(getCompanyCode()))
                .append(favourite ? "1" : "0")
                .append(getStatusType())
                .toString();
    }

    /**
     * Joins address and city with " - ". For example, "Via Roma 1" and "Torino" give "Via Roma 1 -
     * Torino".
     */
    public String getAddressLabel()
    {
        return String.format("%s - %s", address, cityName);
    }

    /**
     * Constant names must match the stored company strings exactly, because parseCompanyCode uses
     * valueOf. QP stands in for the raw "4P", which Java cannot use as a constant name.
     */
    public static enum CompanyCode
    {
        AG,
        AP,
        AR,
        AU,
        AV,
        BE,
        BP,
        BZ,
        CA,
        CB,
        CC,
        CF,
        CL,
        CO,
        DA,
        EP,
        ER,
        ES,
        EW,
        EY,
        FG,

        F2,
        FL,
        GA,
        GP,
        H6,
        IC,
        IE,
        IN,
        IP,
        IS,
        KT,
        LO,
        ME,
        MI,
        MO,
        MP,
        NO,
        NP,
        OI,
        OM,
        PA,
        PE,
        Q8,
        QP,
        RA,
        RE,
        SC,
        SF,
        SH,
        SM,
        SP,
        TA,
        TE,
        TO,
        /**
         * The fallback code for company strings that match no constant. It has no case in
         * getCompanyIcon or getCompanyLabel, so it gets the default icon and label.
         */
        unknown,
        VE,
        XC,
        XO
    }

    /**
     * The values getStatusType can return. SCIOPERO comes from the onStrike flag, and each of the
     * others comes from a two-letter status code or from the APERTO default.
     */
    public static enum StationStatus
    {
        APERTO,
        DEF_CHIUSO,
        IN_APERTURA,
        IN_COSTRUZIONE,
        SCIOPERO,
        TEMP_CHIUSO
    }
}
