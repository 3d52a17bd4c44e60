/*
 * Maps package names to the saving rules that AppTimeSavedCalculator applies: each constant pairs
 * a package with a SavingType and the coefficients that type needs. A package may appear in more
 * than one constant (app4a, app4b and app4c share one), and the calculator adds up every matching
 * constant's saving. The two-argument constructor leaves all coefficients at zero, the
 * three-argument one sets only alpha, and the four-argument one sets only k1 and k2.
 */
package com.pelvitec.db;

public enum AppSavingRule {

    app0("com.facebook.katana", SavingType.GCMOffload, 1.85),

    app1("com.skype.raider", SavingType.GCMOffload_EXT, 0.04),

    app2("com.kakao.talk", SavingType.GCMOffload_EXT, 0.012),

    app3("com.google.android.googlequicksearchbox", SavingType.PSC),

    app4a("com.google.android.gsf", SavingType.Clumping),

    app4b("com.google.android.gsf", SavingType.PSC),

    app4c("com.google.android.gsf", SavingType.SYN_KA, 0.8, 1.0),

    app5("com.google.android.apps.plus", SavingType.PSC),

    app6("jp.naver.line.android", SavingType.GCMOffload_EXT, 0.026),

    app7("com.facebook.orca", SavingType.GCMOffload_EXT, 0.013),

    app8("com.google.android.gm", SavingType.PSC),

    app9("com.yahoo.mobile.client.android.mail", SavingType.Clumping),

    app10("com.tencent.mm", SavingType.SYN_KA, 0.56, 0.6),

    app11("kik.android", SavingType.SYN_KA, 0.8, 1.0),

    app12("com.textmeinc.textme", SavingType.Clumping);


    /**
     * Package-private, like the coefficient fields below, so AppTimeSavedCalculator reads them
     * directly rather than through a getter.
     */
    String packageName;

    SavingType savingType;

    /**
     * Only the GCMOffload and GCMOffload_EXT terms read alpha, and only the SYN_KA term reads k1
     * and k2.
     */
    double alpha;
    double k1;
    double k2;
	private AppSavingRule(String packageName, SavingType type) {
		this.packageName = packageName;
		this.savingType = type;
		this.alpha = 0;
        this.k1 = 0;
        this.k2 = 0;

	}

	private AppSavingRule(String packageName, SavingType type, double weight) {
		this.packageName = packageName;
		this.savingType = type;
		this.alpha = weight;
        this.k1 = 0;
        this.k2 = 0;
	}

    private AppSavingRule(String packageName, SavingType type, double values, double valuek2) {
        this.packageName = packageName;
        this.savingType = type;
        this.alpha = 0;
        this.k1 = values;
        this.k2 = valuek2;
    }
	public final String getPackageName(){
		return this.packageName;
	}
}
