/*
 * Maps a handler number and an aspect number to the resource path of an SVG image, and maps a
 * handler number alone to the resource path of a JPG background. Both methods are static and keep
 * no state, so each result depends only on the arguments and the methods can be called in any
 * order. getCommandGfx works in two steps: an outer switch picks the handler's block, then an
 * inner switch expression picks the image for the aspect, with a per-handler fallback for unlisted
 * aspects and a question-mark image for unlisted handlers. getBackgroundGfx sorts handler numbers
 * into families that share one background, with a lamp background for all others.
 */
package org.openjfx.devices.SC.CommandHandler;

/**
 * The class holds only the two static lookups and no fields, so an instance would carry nothing;
 * callers use the methods through the class name.
 */
public class CommandGfxFactory {

    //Return Gfx für den jeweiligen KommandoHandler und Aspect
    public static String getCommandGfx(int handlerNr, int aspect) {
        // Every case here is an arrow block that returns, so no case falls through into the next.
        // The default at the end catches each handler number not listed, including gaps such as 8,
        // 9, 19 or 100.
        switch (handlerNr) {
            //Weichen rechts
            case 1 -> {
                // Aspects 0 and 1 select the two turnout positions. Any other value, negative
                // numbers included, reaches the default and gets the _none image rather than one
                // of the positions.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/WeicheR_g.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/WeicheR_r.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/WeicheR_none.svg";
                };
            }
            //Weichen links
            case 2 -> {
                // Mirrors handler 1 with the L files, and uses the same aspect numbering: 0 for
                // the g image, 1 for the r image, and any other value for _none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/WeicheL_g.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/WeicheL_r.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/WeicheL_none.svg";
                };
            }
            //DWWKommandoHandler
            case 3 -> {
                // Three aspects, 0 to 2, are drawn. Aspect 3 and higher, or any negative value,
                // fall to DWW_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/DWW_g.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/DWW_l.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/Weichen/DWW_r.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/DWW_none.svg";
                };

            }
            //EKWKommandoHandler
            case 4 -> {
                // Aspects 0 and 1 pick the two G images and aspect 2 picks the r image. All other
                // values give EKW_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/EKW_G1.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/EKW_G2.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/Weichen/EKW_r.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/EKW_none.svg";
                };
            }
            //DKWKommandoHandler
            case 5 -> {
                // Four aspects, 0 to 3, are drawn, the most of any turnout handler here. Example:
                // aspect 2 returns DKW_l.svg, and aspect 4 returns DKW_none.svg.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/DKW_G1.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/DKW_G2.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/Weichen/DKW_l.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/Weichen/DKW_r.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/DKW_none.svg";
                };
            }
            //DKW 2 Weichen ohne Stellung
            case 6 -> {
                // The fallback reuses handler 5's DKW_none.svg, so replacing that one file changes
                // the unknown-aspect picture for both handlers.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/DKW2_g.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/DKW2_r.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/DKW_none.svg";
                };
            }
            //EntkupplerKommandoHandler - aktiv / inaktiv
            case 7 -> {
                // Unknown aspects return the inaktiv image, the same file as aspect 0, so there is
                // no separate "none" picture for this handler.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/Weichen/Entkuppler_inaktiv.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Weichen/Entkuppler_aktiv.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Weichen/Entkuppler_inaktiv.svg";
                };
            }

            //Signale DB ---------------------------------------------------------------------------------------------------------------------------------------------------
            //BS (Blocksignal)
            case 10 -> {
                // The fallback is the same Hp0 file as aspect 0, so an out-of-range aspect draws
                // as aspect 0 and not as a "none" image.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_Hp0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_Hp1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_Hp0.svg";
                };
            }
            //VS (Vorsignal)
            case 11 -> {
                return switch (aspect) {
                    // Aspect 3 is the off image. The fallback file carries the DB_VS prefix while
                    // the four aspects use DB_VSF.
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_VSF_Vr0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_VSF_Vr1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_VSF_Vr2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DB/DB_VSF_off.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_VS_none.svg";
                };
            }
            //BSVS (Kombisignal Block- + Vorsignal)
            case 12 -> {
                return switch (aspect) {
                    // Handlers 12 and 13 share the DB_BS_VSF files but number them differently.
                    // Aspect 1 is HP1_Vr1 here and HP1_Vr0 under handler 13, so the meaning of an
                    // aspect number depends on the handler number.
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP1_Vr1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP1_Vr0.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_dunkel.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_none.svg";
                };
            }
            //BSVS 2 (Kombisignal Block- + Vorsignal)
            case 13 -> {
                // Compared with handler 12, this table puts HP1_Vr0 at aspect 1, adds HP1_Vr2 at
                // aspect 3 and moves dunkel to aspect 4. Example: aspect 3 returns
                // DB_BS_VSF_HP1_Vr2.svg here, but the dark image under handler 12.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP1_Vr0.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP1_Vr1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP1_Vr2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_dunkel.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_none.svg";
                };
            }
            //ES (Einfahrsignal)
            case 14 -> {
                // Three aspects, Hp0, Hp1 and Hp2, are drawn. Values from 3 upward or below 0 give
                // DB_ES_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_ES_Hp0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_ES_Hp1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_ES_Hp2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_ES_none.svg";
                };
            }
            //AS (Ausfahrsignal)
            case 15 -> {
                // Adds Sh1 as aspect 3 after the three Hp aspects. All other values give
                // DB_AS_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_Hp0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_Hp1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_Hp2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_Sh1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_none.svg";
                };
            }
            //ASVS (Kombisignal Aus- + Vorsignal)
            case 16 -> {
                // Handlers 16 and 17 agree on aspects 0 to 3 and then differ: aspect 4 is HP2_Vr0
                // here but HP1_Vr2 under handler 17, and aspect 5 is HP1_Vr0 here but HP2_Vr2
                // there.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP2_Vr1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_SH1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP2_Vr0.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP1_Vr0.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_none.svg";
                };
            }
            //ASVS 2 (Kombisignal Aus- + Vorsignal)
            case 17 -> {
                // Eight aspects, 0 to 7, are drawn. Aspects 6 and 7 add the two Vr0 variants that
                // handler 16 places at 4 and 5.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP2_Vr1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_SH1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP1_Vr2.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP2_Vr2.svg";
                    case 6 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP1_Vr0.svg";
                    case 7 -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_HP2_Vr0.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_AS_VSF_none.svg";
                };

            }
            //SH Schutz?signal
            case 18 -> {
                // Aspect 2 is the dark image. The fallback is a separate _none file rather than
                // one of the three aspects.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_SH_SH0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_SH_SH1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_SH_Dunkel.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_SH_none.svg";
                };
            }

            //Signale DR Deutsche Reichsbahn
            //VS DR Vorsignal
            case 20 -> {
                // Two aspects are drawn from the DR folder. Every other value gives DR_VS_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DR/DR_VS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DR/DR_VS_HP1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DR/DR_VS_none.svg";
                };
            }
            //HS DR Hauptsignal
            case 21 -> {
                // Aspects 0 to 3 are drawn, and aspect 3 returns the same HP1 file as aspect 1.
                // Values outside 0 to 3 give DR_HS_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DR/DR_HS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DR/DR_HS_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DR/DR_HS_HP2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DR/DR_HS_HP1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DR/DR_HS_none.svg";
                };
            }
            //DR StripeSignal	Form Signal
            case 22 -> {
                // Aspects 0 to 5 are drawn. Aspects 4 and 5 return the same files as 1 and 2, so
                // the picture alone cannot tell those pairs apart.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP1.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_none.svg";
                };

            }
            //DR StripeSignal	Form Signal
            case 23 -> {
                // Repeats handler 22's table for aspects 0 to 5 and extends it with aspects 6 and
                // 7, which both reuse HP2_2.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP1.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_1.svg";
                    case 6 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_2.svg";
                    case 7 -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_HP2_2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DR/DR_Stripe_none.svg";
                };
            }

            //Foto Signale DB
            //FS Signal Orginal klein mit Hintergrundbild
            case 28 -> {
                // Unknown aspects fall back to the Hp0 file, the same as aspect 0, rather than to
                // a "none" image.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_FS_Hp0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_FS_Hp1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_FS_Hp0.svg";
                };
            }
            //FS 2 Signal Orginal klein mit Hintergrundbild
            case 29 -> {
                // Three aspects, 0 to 2, are drawn. The fallback again repeats aspect 0's Hp0
                // file.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/DB/DB_FS2_Hp0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/DB/DB_FS2_Hp1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/DB/DB_FS2_Hp2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/DB/DB_FS2_Hp0.svg";
                };
            }

            //Signale KS Koplasignale ---------------------------------------------------------------------------------------------------------------------------------------------------
            //KS VS
            case 30 -> {
                // Aspect 2 uses the HP1_2 file. Anything outside 0 to 2 gives KS_VS_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/KS/KS_VS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/KS/KS_VS_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/KS/KS_VS_HP1_2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/KS/KS_VS_none.svg";
                };
            }
            //KS ES Einfahrsignale
            case 31 -> {
                // Aspect 2 is HP0G and aspect 3 is HP1_1. Values outside 0 to 3 give KS_ES_none.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP0G.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP1_1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_none.svg";
                };
            }
            //KS AS
            case 32 -> {
                // Draws its aspects with the KS_ES files of handler 31. Aspect 2 is the only one
                // with its own file, HP0_3, and only the fallback uses a KS_AS name.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP0_3.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_HP1_1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/KS/KS_AS_none.svg";
                };
            }
            //KS ESM 	Einfahrsignale Mischanlage
            case 33 -> {
                return switch (aspect) {
                    // The mixed case, Hp0_1 next to HP1, is part of the resource name. Lookups
                    // inside a jar are case-sensitive, so the string has to match the file's
                    // spelling exactly.
                    case 0 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_Hp0_1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP1_1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP1_B.svg";
                    default -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_none.svg";
                };
            }
            //KS ASM 	Ausfahrsignale Mischanlage
            case 34 -> {
                return switch (aspect) {
                    // Shares the KS_ES_ESM files with handler 33 except at aspect 2, which uses
                    // Hp0_3. Unlike handler 33, the fallback here is the plain KS_ES_none file.
                    case 0 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_Hp0_3.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP1_1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_ESM_HP1_B.svg";
                    default -> "/org/openjfx/gfx/SCNodes/KS/KS_ES_none.svg";
                };
            }

            //Signale ÖBB Österreichische Bundesbahn ---------------------------------------------------------------------------------------------------------------------------------------------------
            //Vorsignal
            case 40 -> {
                return switch (aspect) {
                    // These paths contain the letter Ö. The source has to be compiled with the
                    // encoding it was saved in, or the string literal will no longer match the
                    // folder and file names.
                    case 0 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_VS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_VS_Vr1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_VS_Vr2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_VS_Vr3.svg";
                    default -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_VS_none.svg";
                };
            }
            //Hauptsignal
            case 41 -> {
                return switch (aspect) {
                    // Five aspects, 0 to 4, are drawn, with SH1 as aspect 4. Anything else gives
                    // ÖBB_HS_none.
                    case 0 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_HP1_1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_HP2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_SH1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_none.svg";
                };
            }
            //Kombisignal Haupt- + Vorsignal
            case 42 -> {
                // The sixteen aspects, 0 to 15, are listed one by one and not computed. From
                // aspect 1 on they mostly run in blocks of four: HP1, HP1_1, HP2 and then a
                // special image. Aspects 9 to 11 carry Vr2 and 13 to 15 carry Vr3. Example: aspect
                // 10 is the second entry of the Vr2 block, HP1_1_Vr2.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr0.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_1_Vr0.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr0.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_SH1.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr1.svg";
                    case 6 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_1.svg";
                    case 7 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr1.svg";
                    case 8 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_Dunkel.svg";
                    case 9 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr2.svg";
                    case 10 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_1_Vr2.svg";
                    case 11 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr2.svg";
                    case 12 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_Dunkel.svg";
                    case 13 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr3.svg";
                    case 14 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP1_1_Vr3.svg";
                    case 15 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr3.svg";
                    default -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_HS_VS_none.svg";
                };

            }


            //Signale SBB Schweitzerische Bundesbahn ---------------------------------------------------------------------------------------------------------------------------------------------------
            //Signaltyp Wiederholsignal 4 tegelig
            case 50 -> {
                return switch (aspect) {
                    // The file suffixes do not follow aspect order. Aspect 2 is HP3 and aspect 3
                    // is HP2, so match aspects by this table and not by the suffix.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr4_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr4_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr4_HP3.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr4_HP2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr4_none.svg";
                };
            }
            //Signaltyp Wiederholsignal 5 tegelig
            case 51 -> {
                // Keeps handler 50's order for aspects 0 to 3, with 2 as HP3 and 3 as HP2, then
                // adds HP4 at aspect 4 and the dark image at aspect 5.
                return switch (aspect) {
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_HP3.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_HP2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_HP4.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_Dunkel.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Vr5_none.svg";
                };
            }
            //Signaltyp H/V Signal mit einfahr-= und Ausfahr-signal
            case 52 -> {
                return switch (aspect) {
                    // Aspects 0 to 2 use HS3 files. The fallback is the HS4_none file that handler
                    // 53 also uses.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS3_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS3_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS3_HP2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_none.svg";
                };
            }
            //Signaltyp H/V Signal mit einfahr-= und Ausf =
            case 53 -> {
                return switch (aspect) {
                    // Aspect 3 adds HP1_1 on top of the three aspects that handler 52 draws.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_HP2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_HP1_1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_none.svg";
                };
            }
            //Signaltyp H/V Signal mit Ausfahrsignal
            case 54 -> {
                return switch (aspect) {
                    // Handlers 54 and 55 share the HS5 files for aspects 0, 1 and 5, and the
                    // HS51_none fallback. For aspects 2 to 4 this handler uses the HS51 files.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS5_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS5_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS51_HP1_1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS51_HP2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS51_HP3.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS5_Dunkel.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS51_none.svg";
                };
            }
            //Signaltyps H/V Signal mit Ausfahrsignal
            case 55 -> {
                return switch (aspect) {
                    // Same as handler 54 except that aspects 2 to 4 use the HS52 files. Example:
                    // aspect 4 gives SBB_HS52_HP3.svg here but SBB_HS51_HP3.svg under handler 54.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS5_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS5_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS52_HP1_1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS52_HP2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS52_HP3.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS5_Dunkel.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS51_none.svg";
                };
            }
            //Signaltyps H/V Signal mit Ausfahrsignal
            case 56 -> {
                return switch (aspect) {
                    // Six aspects, 0 to 5, are drawn from the HS7 files. HP1_1_1 is aspect 4 and
                    // HP4 is aspect 5.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_HP2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_HP1_1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_HP1_1_1.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_HP4.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS7_none.svg";
                };
            }
            //Signaltyp H/VorSig H/V Signal mit Zusatz und Hauptsignal mit Vorsignal
            case 57 -> {
                return switch (aspect) {
                    // Aspects 1 to 3 combine a main aspect with VR1 and aspect 5 with VR2. Values
                    // from 6 upward give HS4_Vr_none.
                    case 0 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_Vr_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_Vr_HP1_VR1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_Vr_HP2_VR1.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_Vr_HP1_1_VR1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/Fragezeichen.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_Vr_HP1_VR2.svg";
                    default -> "/org/openjfx/gfx/SCNodes/SBB/SBB_HS4_Vr_none.svg";
                };
            }


            //Signale NS Niederlande ---------------------------------------------------------------------------------------------------------------------------------------------------
            //Hauptsignal
            case 60 -> {
                return switch (aspect) {
                    // Eight aspects, 0 to 7, are drawn. Several of them share a file: 2 and 3 both
                    // give HP2, 4 and 5 both give HP2_Z, and 1 and 6 both give HP1.
                    case 0 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP2.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP2_Z.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP2_Z.svg";
                    case 6 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP1.svg";
                    case 7 -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_HP1_Z.svg";
                    default -> "/org/openjfx/gfx/SCNodes/NS/NS_HSZ_none.svg";
                };
            }


            //Signale NMBS/ABC Belgien ---------------------------------------------------------------------------------------------------------------------------------------------------
            //Halbmast NMBS/ABC
            case 70 -> {
                return switch (aspect) {
                    // Six aspects, 0 to 5, are drawn, with SH1 at aspect 5. Anything else gives
                    // NMBS_none.
                    case 0 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_HP2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_HP2_1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_HP2_2.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_SH1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_none.svg";
                };
            }
            //G_Halbmast NMBS/ABC
            case 71 -> {
                return switch (aspect) {
                    // Uses the same aspect order as handler 70, but with the NMBS_G files.
                    // Example: aspect 3 gives NMBS_G_HP2_1.svg here and NMBS_HP2_1.svg under
                    // handler 70.
                    case 0 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_HP0.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_HP1.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_HP2.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_HP2_1.svg";
                    case 4 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_HP2_2.svg";
                    case 5 -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_SH1.svg";
                    default -> "/org/openjfx/gfx/SCNodes/NMBS/NMBS_G_none.svg";
                };
            }

            //Spezielle Handler---------------------------------------------------------------------------------------------------------------------------------------------------
            //Allgemeine Lampen / Leuchten 	A - Ein
            case 170 -> {
                return switch (aspect) {
                    // Plain on/off handler. Any aspect other than 1, including negative numbers,
                    // draws the lamp as off.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_aus.svg";
                };
            }
            //Allgemeine Blitzer 	A - Ein
            case 171 -> {
                return switch (aspect) {
                    // Same on/off scheme with the Flash files. Unknown aspects draw as off.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Flash_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Flash_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Flash_aus.svg";
                };
            }
            //LampeHandler gelb	A - Ein - Lampen/Schalter
            case 180 -> {
                return switch (aspect) {
                    // Returns exactly the files of handler 170, so handlers 170, 180 and 181 look
                    // the same on screen.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_aus.svg";
                };
            }
            //LampeHandler rot	A - Ein - Lampen/Schalter
            case 181 -> {
                return switch (aspect) {
                    // Same three paths as handlers 170 and 180. Unknown aspects draw as off.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Lampe_aus.svg";
                };
            }
            //Leuchtstofflampe	A - Ein - Lampen/Schalter
            case 182 -> {
                return switch (aspect) {
                    // On/off with the Neon files. Unknown aspects draw as off, like the lamps.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_aus.svg";
                };
            }
            //Leuchtstofflampe für Fenster	A - Ein - Lampen/Schalter
            case 183 -> {
                return switch (aspect) {
                    // Identical to handler 182, including the off fallback.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_aus.svg";
                };
            }
            //Positionslicht	A - Ein/Aus - Position
            case 184 -> {
                return switch (aspect) {
                    // Unlike the lamp handlers, an unknown aspect here draws the light as on,
                    // because the default is the _an file.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Position/Positionslicht_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Position/Positionslicht_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Position/Positionslicht_an.svg";
                };
            }
            //Positionslicht invertiert	A - Ein/Aus - Position
            case 185 -> {
                return switch (aspect) {
                    // Maps aspects exactly as handler 184 does. This method applies no inversion:
                    // aspect 0 still returns the off image.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Position/Positionslicht_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Position/Positionslicht_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Position/Positionslicht_an.svg";
                };
            }
            //Blaulicht	A - Ein/Aus - Polizei
            case 186 -> {
                return switch (aspect) {
                    // Unknown aspects draw the blue light as on, as the position lights do.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_an.svg";
                };
            }
            //Blaulicht invertiert	A - Ein/Aus - Polizei
            case 187 -> {
                return switch (aspect) {
                    // The same table as handler 186. Aspect 0 gives the off image here too.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_an.svg";
                };
            }
            //Blaulicht-Grafik	A - Ein/Aus
            case 188 -> {
                return switch (aspect) {
                    // Same three paths as handlers 186 and 187. Unlike them, handler 188 gets the
                    // lamp background from getBackgroundGfx's default.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Polizei/Blaulicht_an.svg";
                };
            }


            //Rauch, Effekte	A - Ein/Aus - Feuer
            case 210 -> {
                return switch (aspect) {
                    // Uses the Schweisgerät files, the same as handler 211. Unknown aspects draw
                    // as off.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Schweisgerät_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Schweisgerät_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Schweisgerät_aus.svg";
                };
            }
            //Schweissgerät	A - Ein/Aus - Feuer
            case 211 -> {
                return switch (aspect) {
                    // Identical to handler 210, including the off fallback.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Schweisgerät_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Schweisgerät_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Schweisgerät_aus.svg";
                };
            }
            //FackelHandler rot	A - Ein/Aus - Feuer
            case 212 -> {
                return switch (aspect) {
                    // For the fire handlers, unknown aspects draw the flame as on, unlike handlers
                    // 210 and 211, which fall back to off.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_an.svg";
                };
            }
            //Kerze	A - Ein/Aus - Kerze
            case 213 -> {
                return switch (aspect) {
                    // Candle on/off, with an on fallback. Handlers 213 and 214 have no case in
                    // getBackgroundGfx and so get the lamp background.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Kerze_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Kerze_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Kerze_an.svg";
                };
            }
            //SwitchOnKerzehandler	A - Ein/Aus - Kerze
            case 214 -> {
                return switch (aspect) {
                    // The same table as handler 213.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Kerze_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Kerze_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Kerze_an.svg";
                };
            }
            //Lagerfeue	A - Ein/Aus - Feuer
            case 215 -> {
                return switch (aspect) {
                    // Shares the Feuer files and the on fallback with handlers 212 and 216.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_an.svg";
                };
            }
            //Feuerzeug	A - Ein/Aus - Feuer
            case 216 -> {
                return switch (aspect) {
                    // Identical to handlers 212 and 215. All three also share the fire background.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_an.svg";
                };
            }


            //Ampel? 	A - Ein/Aus - Ampel
            case 220 -> {
                return switch (aspect) {
                    // Four aspects, 0 to 3. Each file name pairs two light colours, and aspect 3
                    // is the Automatik image. Values outside 0 to 3 give Ampel1_none.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel1_rot_Fgrün.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel1_grün_Frot.svg";
                    case 2 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel1_rot_Frot.svg";
                    case 3 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel1_Automatik.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel1_none.svg";
                };
            }
            //Ampel one red / one green	A - Ein/Aus - Ampel
            case 221 -> {
                return switch (aspect) {
                    // Two aspects, red and green. Any other value gives Ampel_none and not one of
                    // the colours.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel_Rot.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel_Grün.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel_none.svg";
                };
            }

            //PC_Monitor	A - Ein/Aus - Office
            case 230 -> {
                return switch (aspect) {
                    // Unknown aspects draw the monitor as on. This handler is the only one that
                    // gets the office background.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/PC_Monitor_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/PC_Monitor_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/PC_Monitor_an.svg";
                };
            }
            //TV an/aus	A - TV aus/an
            case 231 -> {
                return switch (aspect) {
                    // On/off with an on fallback. This handler is paired with the living-room
                    // background in getBackgroundGfx.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/TV_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/TV_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/TV_an.svg";
                };
            }

            //Dampflok	A - Gaslampe aus/an
            case 240 -> {
                return switch (aspect) {
                    // Gas lamp on/off. Unknown aspects draw as off.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Gaslampe_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Gaslampe_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Gaslampe_aus.svg";
                };
            }
            //OldScholl	A - Neonlampe aus/an
            case 241 -> {
                return switch (aspect) {
                    // Reuses the Neon files of handlers 182 and 183 with the same off fallback.
                    case 0 -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_aus.svg";
                    case 1 -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_an.svg";
                    default -> "/org/openjfx/gfx/SCNodes/Lampen/Neon_aus.svg";
                }; //Fragezeichen, Warnzeichen in Canvas wenn nicht definiert(Bitte ergänzen) ----------------------------------------------------------------------------------------------------------------------------------------------------------------

            }
            // Every handler number without a case above ends here, including 8, 9, 19, 72, 73 and
            // 80, which do have backgrounds in getBackgroundGfx.
            default -> {
                return "/org/openjfx/gfx/SCNodes/Fragezeichen.svg";
            }
        }
    }

    /**
     * Uses a single switch expression and never returns null. Example: getBackgroundGfx(13)
     * matches the Deutsche Bahn group and returns DB_Signal.jpg, while getBackgroundGfx(170)
     * matches no group and returns Lampen_Hintergrund.jpg. The result does not depend on the
     * aspect, so it stays the same while getCommandGfx's image changes.
     */
    public static String getBackgroundGfx(int handlerNr) {
        // Java rejects a case label that appears twice in one switch, so each handler number can
        // belong to only one background group. To move a number, delete it from its old list
        // before adding it to a new one.
        return switch (handlerNr) {
            //Weichen Hintergrund ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
            case 1, 2, 3, 4, 5, 6, 7, 8, 9 -> "/org/openjfx/gfx/SCNodes/Weichen/Weichen_Hintergrund.jpg";
            //Signal Hintergrund ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
            //Deutsche Bahn
            case 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 60, 70, 71, 72, 73, 80 -> "/org/openjfx/gfx/SCNodes/DB/DB_Signal.jpg";
            //Fotosignale (Formsignale)
            case 28, 29 -> "/org/openjfx/gfx/SCNodes/DB/DB_Form_Signal.jpg";
            //Köplsignale
            case 30, 31, 32, 33, 34 -> "/org/openjfx/gfx/SCNodes/KS/KS_Signal_Hintergrund.jpg";
            //Österreichische Bundesbahn
            case 40, 41, 42 -> "/org/openjfx/gfx/SCNodes/ÖBB/ÖBB_Signal.jpg";
            //Schweizerische Bundesbahn
            case 50, 51, 52, 53, 54, 55, 56, 57 -> "/org/openjfx/gfx/SCNodes/SBB/SBB_Hintergrund.jpg";
            //Spezielle Handler ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
            //Lichter
            case 184, 185  ->
                    "/org/openjfx/gfx/SCNodes/Position/Poitionslicht_Hintergrund.jpg";  //Positionslicht / Positionslicht invertiert
            // Only handlers 186 and 187 get the police background. Handler 188, which shares their
            // images, falls to the default lamp background.
            case 186, 187 ->
                    "/org/openjfx/gfx/SCNodes/Polizei/Polizei_Hintergrund.jpg"; //Blaulicht / Blaulicht invertiert
            //Schweißen / Feuer
            case 210, 211 ->
                    "/org/openjfx/gfx/SCNodes/Lampen/Schweisen_Hintergrund.jpg"; //Rauch, Effekte - Schweissgerät
            // Handlers 212, 215 and 216 share the fire background. Handlers 213 and 214, the
            // candles, are not listed and get the default.
            case 212, 215, 216 -> "/org/openjfx/gfx/SCNodes/Lampen/Feuer_Hintergrund.jpg"; //Feuer, Lagerfeuer, Feuer
            //Ampel
            case 220, 221 -> "/org/openjfx/gfx/SCNodes/Ampel/Ampel_Hintergrund.jpg"; //Ampel 1red/1green - Ampel Rot / Grün
            //Office
            case 230 -> "/org/openjfx/gfx/SCNodes/Lampen/Office_Hintergrund.jpg"; //Office - PC_Monitor an/aus
            // Handler 231 gets the living-room background. Handlers 240 and 241 are not listed and
            // get the lamp background from the default.
            case 231 -> "/org/openjfx/gfx/SCNodes/Lampen/Wohnzimmer_Hintergrund.jpg"; //Wohnzimmer - TV aus/an
            //Sonstige / Fragezeichen Canvas  -----------------------------------------------------------------------------------------------------------------------------------------------------------------
            default -> "/org/openjfx/gfx/SCNodes/Lampen/Lampen_Hintergrund.jpg";
        };
    }
}
