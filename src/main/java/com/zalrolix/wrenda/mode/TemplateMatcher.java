/*
 * Picks a layout template for a photo page and maps each old photo slot onto a slot of that
 * template. It handles two cases: one slot is removed from a page, or the photos of a source page
 * are merged into a target page. For each candidate template from LayoutTemplateManager a
 * TemplateMatchResult pairs old slots with free template slots, nearest first, and a match is
 * scored by norm(), which mixes aspect-ratio mismatch, area mismatch and moved distance. The
 * lowest score wins. The get methods keep the pages, the removed slot name, the merge photo copies
 * and the chosen result in instance fields, and the matching apply method reads them to rewrite
 * the page, so a get call must come before its apply call on the same instance. A merge can skip
 * template matching entirely when every remaining photo comes from one page.
 */
package com.zalrolix.wrenda.mode;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import static com.zalrolix.wrenda.mode.TemplateMatcher.SlotRelationType.WDSlotRelationFromTypeDefault;
import static com.zalrolix.wrenda.mode.TemplateMatcher.SlotRelationType.WDSlotRelationFromTypeMergeFrom;
import static com.zalrolix.wrenda.mode.TemplateMatcher.SlotRelationType.WDSlotRelationFromTypeMergeTo;
import static com.zalrolix.wrenda.mode.TemplateMatcher.TemplateMatchMode.WDTemplateMatchModeMerge;
import static com.zalrolix.wrenda.mode.TemplateMatcher.TemplateMatchMode.WDTemplateMatchModeRemove;

public class TemplateMatcher {
    private static final String TAG = TemplateMatcher.class.getSimpleName();

    /**
     * One candidate template together with the slot pairings built for it. Its scores are computed
     * from those pairings, and a lower norm() means a better fit.
     */
    public class TemplateMatchResult {
        /**
         * Chooses which formulas varRatio, varArea and norm use.
         */
        private TemplateMatchMode mode;
        /**
         * Created on the first addSlotRelation call, so it stays null for a result with no
         * relations.
         */
        private ArrayList<SlotRelation> slotRelations;
        private LayoutTemplate layoutTemplate;
        private ArrayList<PhotoSlot> fromSlots;
        private ArrayList<PhotoSlot> toSlots;
        private ArrayList<PhotoSlot> sourceSlots;
        /**
         * Set by addSlotRelation. While it is false the var* getters return the stored fields
         * instead of recomputing them.
         */
        private boolean dirty;
        /**
         * Stored score values, all 0 until a var* getter computes them.
         */
        private float ratio;
        private float area;
        private float distance;

        public ArrayList<SlotRelation> getSlotRelation() {
            return slotRelations;
        }
        public LayoutTemplate getLayoutTemplate() {
            return layoutTemplate;
        }

        /**
         * A null relation is ignored, so it neither creates the list nor marks the result dirty.
         */
        public void addSlotRelation(SlotRelation slotRelation) {
            if (slotRelation == null) {
                return;
            }
            if (slotRelations == null) {
                slotRelations = new ArrayList<>();
            }
            slotRelations.add(slotRelation);
            dirty = true;
        }

        /**
         * Remove-mode relations are built with the Default type, so only those are searched here.
         */
        public String slotNameForRemove(String sourceSlotName) {
            return slotNameRelateSlotName(sourceSlotName, WDSlotRelationFromTypeDefault);
        }

        /**
         * The from-slot name is compared ignoring case, and the first relation that matches both
         * the type and the name wins; null comes back when none matches. The type is part of the
         * key because source and target pages can use the same slot names.
         */
        public String slotNameRelateSlotName(String sourceSlotName, SlotRelationType slotRelationType) {
            for (SlotRelation slotRelation : slotRelations) {
                if (slotRelation.relationType == slotRelationType) {
                    if (slotRelation.fromSlot.name.equalsIgnoreCase(sourceSlotName)) {
                        return slotRelation.toSlot.name;
                    }
                }
            }
            return null;
        }

        /**
         * These counts are used to weight scores toward whichever side of a merge has fewer slots.
         */
        public int mergeFromSlotCount() {
            int count = 0;
            for (SlotRelation slotRelation : slotRelations) {
                if (slotRelation.relationType == SlotRelationType.WDSlotRelationFromTypeMergeFrom) {
                    count++;
                }
            }
            return count;
        }

        public int mergeToSlotCount() {
            int count = 0;
            for (SlotRelation slotRelation : slotRelations) {
                if (slotRelation.relationType == SlotRelationType.WDSlotRelationFromTypeMergeTo) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Before any relation is added this returns the stored ratio, which starts at 0. Modes
         * other than merge and remove score a neutral 1.
         */
        public float varRatio() {
            if (!dirty) {
                return ratio;
            }

            // dirty is not cleared here, so once a relation exists every call recomputes the
            // value.
            dirty = true;

            switch (mode) {
                case WDTemplateMatchModeMerge:
                    ratio = mergeRatio();
                    break;
                case WDTemplateMatchModeRemove:
                    ratio = removeRatio();
                    break;
                default:
                    ratio = 1;
                    break;
            }

            return ratio;
        }

        /**
         * Multiplies, over all relations, the larger aspect ratio divided by the smaller, so each
         * factor is at least 1. Example: a 4:3 slot (1.333) mapped to a 1:1 slot gives 1.333, and
         * two such relations give about 1.78.
         */
        public float removeRatio() {
            float ratio = 1.0f;
            for (SlotRelation slotRelation : slotRelations) {
                PhotoSlot from = slotRelation.fromSlot;
                PhotoSlot to = slotRelation.toSlot;
                float rFrom = from.width / from.height;
                float rTo = to.width / to.height;
                // A relation whose aspect ratio is 0 on either side adds nothing to the product.
                if (rFrom != 0 && rTo != 0) {
                    if (rFrom >= rTo) {
                        ratio *= rFrom / rTo;
                    } else if (rFrom < rTo) {
                        ratio *= rTo / rFrom;
                    } else {
                        ratio *= 1;
                    }
                }
            }

            return ratio;
        }

        /**
         * Same per-relation factor as removeRatio, except that a relation whose side has a single
         * slot takes the square root of its factor. Example: a factor of 1.333 on a lone MergeFrom
         * slot becomes about 1.155.
         */
        public float mergeRatio() {
            float ratio = 1.0f;
            for (SlotRelation slotRelation : slotRelations) {
                PhotoSlot from = slotRelation.fromSlot;
                PhotoSlot to = slotRelation.toSlot;
                float rFrom = from.width / from.height;
                float rTo = to.width / to.height;
                float tRatio = 1.0f;
                if (rFrom != 0 && rTo != 0) {
                    if (rFrom >= rTo) {
                        tRatio = rFrom / rTo;
                    } else if (rFrom < rTo) {
                        tRatio = rTo / rFrom;
                    }

                    switch (slotRelation.relationType) {
                        case WDSlotRelationFromTypeMergeFrom: {
                            // A lone slot from one page is penalised less for reshaping than a
                            // slot in a group.
                            if (mergeFromSlotCount() == 1) {
                                tRatio = (float) Math.sqrt(tRatio);
                            }
                            break;
                        }
                        case WDSlotRelationFromTypeMergeTo: {
                            if (mergeToSlotCount() == 1) {
                                tRatio = (float) Math.sqrt(tRatio);
                            }
                            break;
                        }
                        default: {}
                    }

                    ratio *= tRatio;
                }

            }

            return ratio;
        }

        /**
         * Caches the area score the same way varRatio caches the ratio.
         */
        public float varArea() {
            if (!dirty) {
                return area;
            }

            dirty = true;

            switch (mode) {
                case WDTemplateMatchModeMerge:
                    area =  mergeArea();
                    break;
                case WDTemplateMatchModeRemove:
                    area = removeArea();
                    break;
                default:
                    area = 1;
                    break;
            }

            return area;
        }

        /**
         * Multiplies, over all relations, the larger area divided by the smaller. Example: a
         * 0.5x0.5 slot moved to a 0.25x0.5 slot has areas 0.25 and 0.125, which gives a factor of
         * 2.
         */
        public float mergeArea() {
            float area = 1.0f;
            for (SlotRelation slotRelation : slotRelations) {
                PhotoSlot from = slotRelation.fromSlot;
                PhotoSlot to = slotRelation.toSlot;
                float acreFrom = from.width * from.height;
                float acreTo = to.width * to.height;
                if (acreFrom != 0 && acreTo != 0) {
                    if (acreFrom >= acreTo) {
                        area *= acreFrom / acreTo;
                    } else if (acreFrom < acreTo) {
                        area *= acreTo / acreFrom;
                    } else {
                        area *= 1;
                    }
                }
            }

            return area;
        }

        /**
         * Uses the same formula as mergeArea; relations with a zero area on either side are
         * skipped.
         */
        public float removeArea() {
            float area = 1.0f;
            for (SlotRelation slotRelation : slotRelations) {
                PhotoSlot from = slotRelation.fromSlot;
                PhotoSlot to = slotRelation.toSlot;
                float acreFrom = from.width * from.height;
                float acreTo = to.width * to.height;
                if (acreFrom != 0 && acreTo != 0) {
                    if (acreFrom >= acreTo) {
                        area *= acreFrom / acreTo;
                    } else if (acreFrom < acreTo) {
                        area *= acreTo / acreFrom;
                    } else {
                        area *= 1;
                    }
                }
            }
            return area;
        }

        /**
         * Sums the relation distances, and the result is cached in the field so later calls return
         * it while dirty is false.
         */
        public float varDistance() {
            if (!dirty) {
                return distance;
            }

            // Distances on the side with fewer slots are scaled down to a fifth, and MergeFrom is
            // the side scaled on a tie; Default relations keep their full distance. Example: one
            // MergeFrom at 5 and two MergeTo at 1 and 2 give 5*0.2+1+2 = 4.
            int fromCount = mergeFromSlotCount();
            int toCount = mergeToSlotCount();
            float distance = 0;
            for (SlotRelation slotRelation : slotRelations) {
                float dis = slotRelation.distance;
                switch (slotRelation.relationType) {
                    case WDSlotRelationFromTypeMergeFrom: {
                        if (fromCount <= toCount) {
                            dis *= 0.2f;
                        }
                        break;
                    }
                    case WDSlotRelationFromTypeMergeTo: {
                        if (toCount < fromCount) {
                            dis *= 0.2f;
                        }
                        break;
                    }
                    default: {}
                }

                distance += dis;
            }
            this.distance = distance;

            return this.distance;
        }

        /**
         * Lower is better, because the matchers sort ascending and take the first result.
         */
        public float norm() {
            float dest = 0;
            switch (mode) {
                case WDTemplateMatchModeMerge: {
                    // With exactly two relations only the ratio score counts.
                    if (slotRelations.size() == 2) {
                        dest = varRatio();
                    } else {
                        // When either side has at most one slot the area score is square-rooted.
                        // Example: ratio 1.2, area 4 and distance 0.3 give 1.2+2+3 = 6.2.
                        if (mergeFromSlotCount() <= 1 || mergeToSlotCount() <= 1) {
                            dest = (float) (varRatio() + Math.sqrt(varArea()) + varDistance() * 10);
                        } else {
                            dest = varRatio() + varArea() + varDistance() * 10;
                        }
                    }
                    break;
                }
                case WDTemplateMatchModeRemove: {
                    // Distance dominates because it is squared. Example: ratio 1.333 and distance
                    // 3 give about 1.155*9 = 10.39. A template whose slots sit exactly where the
                    // old ones were scores 0 whatever its ratio.
                    dest = (float) (Math.sqrt(varRatio()) * Math.pow(varDistance(), 2));
                    break;
                }
                default: {
                    dest = (float) (Math.sqrt(varRatio()) * Math.pow(varDistance(), 2));
                    break;
                }
            }

            return dest;
        }
    }

    /**
     * One old slot paired with a template slot, the distance between them, and which page the old
     * slot came from.
     */
    public class SlotRelation {
        public PhotoSlot fromSlot;
        public PhotoSlot toSlot;
        public float distance;
        public SlotRelationType relationType;

        public SlotRelation(PhotoSlot fromSlot, PhotoSlot toSlot, float distance) {
            this.fromSlot = fromSlot;
            this.toSlot = toSlot;
            this.distance = distance;
            this.relationType = WDSlotRelationFromTypeDefault;
        }

        public SlotRelation(PhotoSlot fromSlot, PhotoSlot toSlot, float distance, SlotRelationType relationType) {
            this.fromSlot = fromSlot;
            this.toSlot = toSlot;
            this.distance = distance;
            this.relationType = relationType;
        }
    }

    /**
     * A slot of one of the merged pages, tagged with that page's side so that equal slots from
     * different pages stay distinct.
     */
    public class MergeSlot {
        public PhotoSlot slot;
        public SlotRelationType relationType;

        /**
         * Two merge slots are equal only when their slots are equal by equals and their relation
         * types match. This slot must be non-null.
         */
        public boolean isEqual(MergeSlot slot) {
            if (this.slot.equals(slot.slot) && this.relationType == slot.relationType) {
                return true;
            }
            return false;
        }
    }

    /**
     * Page being edited in remove mode. The remove entry point also stores it as both source and
     * target, so that getCandidateSlots can find the photo owning each slot.
     */
    private WDPage basePage;
    private WDPage sourcePage;
    private WDPage targetPage;
    /**
     * Result chosen by the last get call, read later by the apply methods.
     */
    private TemplateMatchResult matchResult;
    private int layoutType;

    /**
     * Copies of the photos left after duplicates are removed, each tagged MergeFrom or MergeTo. It
     * is set by buildMergePhotos.
     */
    private ArrayList<WDPhoto> mergePhotos;
    /**
     * One MergeSlot for each entry of mergePhotos, in the same order.
     */
    private ArrayList<MergeSlot> mergeSlots;

    /**
     * Scores the page's layout candidates as if slotName were removed and returns the best one. It
     * does not change the page; applyMatchResultForRemove does that afterwards.
     */
    public TemplateMatchResult getTemplateResult_removeSlotWithSlotName(String slotName, WDPage page, boolean ignoreCurrentIsHome) {
        basePage = page;
        // Source and target both point at the page, so slot ownership lookups in getCandidateSlots
        // resolve to it.
        sourcePage = basePage;
        targetPage = basePage;
        layoutType = page.getLayoutTemplate().getLayoutType();
        matchResult = matchRemoveSlots(slotName, ignoreCurrentIsHome);

        return matchResult;
    }

    /**
     * B is the page whose photos move into A. buildMergePhotos already deletes duplicate photos
     * from both pages, so this call mutates them before any apply.
     */
    public TemplateMatchResult getTemplateResult_mergePage(WDPage B, WDPage A) {
        sourcePage = B;
        targetPage = A;
        layoutType = A.getLayoutTemplate().getLayoutType();
        mergePhotos = buildMergePhotos();
        // buildMergeSlots reads the mergePhotos field, so it has to run after the line above.
        buildMergeSlots();

        // When applyUniformMerge handles the merge it has already rewritten the target page, and
        // matchResult is not reassigned by this call.
        if (!applyUniformMerge()) {
            matchResult = matchMergeTemplate();
        }

        return matchResult;
    }

    /**
     * Name of the slot being removed, kept for applyMatchResultForRemove.
     */
    private String slotName;
    /**
     * The page's slots other than the removed one, in page order, shared by every remove
     * candidate.
     */
    private ArrayList<PhotoSlot> slots;
    /**
     * The slot name is compared ignoring case, so every slot whose name matches in any case is
     * left out.
     */
    private TemplateMatchResult matchRemoveSlots(String slotName, boolean ignorCurrentIsHome) {
        this.slotName = slotName;
        slots = new ArrayList<>();
        if (basePage.getPhotoSlotList() != null && !basePage.getPhotoSlotList().isEmpty()) {
            for (PhotoSlot slot : basePage.getPhotoSlotList()) {
                if (!slotName.equalsIgnoreCase(slot.name)) {
                    slots.add(slot);
                }
            }
        }

        ArrayList<LayoutTemplate> layoutTemplates = new ArrayList<>();

        // A single remaining photo always gets the default template, and no other candidates are
        // scored.
        if (slots.size() == 1) {
            layoutTemplates.add(LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(ignorCurrentIsHome));
        } else {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            // Without a current photo book the non-square (0) templates are requested.
            boolean square = photoBook == null ? false : photoBook.isSquare();
            int layoutType = basePage.getLayoutTemplate().getLayoutType();
            layoutTemplates = LayoutTemplateManager.getInstance().getNormalLayoutTemplatesBy(square ? 1 : 0, slots.size(), basePage.getLayout(), layoutType);
        }

        ArrayList<TemplateMatchResult> tempateMatches = new ArrayList<>();
        for (LayoutTemplate layoutTemplate : layoutTemplates) {
            TemplateMatchResult match = buildRemoveResult(layoutTemplate);
            tempateMatches.add(match);
        }
        // Orders the candidates by norm ascending, so the best fit comes first.
        Collections.sort(tempateMatches, new Comparator<TemplateMatchResult>() {
            @Override
            public int compare(TemplateMatchResult o1, TemplateMatchResult o2) {
                if (o1.norm() - o2.norm() < 0) {
                    return -1;
                } else if (o1.norm() - o2.norm() > 0) {
                    return 1;
                }
                return 0;
            }
        });
        // This needs at least one candidate, because get(0) throws on an empty list.
        matchResult = tempateMatches.get(0);
        Logger.d(TAG, String.format(Locale.getDefault(),"Ret_remove--->templateid=%s, norm=%f, distance=%f, area=%f, ratio=%f",matchResult.layoutTemplate.getTemplateID(),matchResult.norm(),matchResult.varDistance(), matchResult.varArea(), matchResult.varRatio()));
        return matchResult;
    }

    //remove combination patterns
    private TemplateMatchResult buildRemoveResult(LayoutTemplate layoutTemplate) {
        TemplateMatchResult result = new TemplateMatchResult();
        result.mode = WDTemplateMatchModeRemove;
        result.layoutTemplate = layoutTemplate;
        result.sourceSlots = slots;
        // Works on a shallow copy so that removing used slots below leaves the template's own list
        // unchanged.
        ArrayList<PhotoSlot> toSlots = (ArrayList<PhotoSlot>)layoutTemplate.getLayoutTemplatePhotoSlots(basePage.getLayout()).clone();
        // Exactly two slots are solved exactly over both possible pairings; larger counts are
        // paired greedily.
        if (slots.size() == 2) {
            ArrayList<ArrayList<Integer>> slotCombinations = buildSlotCombinations(slots.size());
            float distance = Float.MAX_VALUE;
            ArrayList<Integer> combinations = null;
            for (ArrayList<Integer> combination : slotCombinations) {
                float dis = 0;
                for (int i : combination) {
                    // Each code packs the from index in its tens and the to index in its units, so
                    // 10 means old slot 1 goes to template slot 0.
                    int fromSloti = i / 10;
                    int toSloti = i % 10;

                    PhotoSlot fromSlot = slots.get(fromSloti);
                    PhotoSlot toSlot = toSlots.get(toSloti);
                    dis += fromSlot.distanceToAnotherSlot(toSlot);
                }
                // A strict comparison keeps the first permutation on ties, so [0,11], which pairs
                // each old slot with the template slot at the same index, wins an equal-distance
                // case.
                if (dis < distance) {
                    combinations = combination;
                    distance = dis;
                }
            }

            // The winning permutation is decoded again and its distances recomputed to build the
            // relations.
            for (int i : combinations) {
                int fromSloti = i / 10;
                int toSloti = i % 10;

                PhotoSlot fromSlot = slots.get(fromSloti);
                PhotoSlot toSlot = toSlots.get(toSloti);
                float dis = fromSlot.distanceToAnotherSlot(toSlot);
                result.addSlotRelation(new SlotRelation(fromSlot,toSlot,dis));
            }
        } else {
            // Old slots whose nearest orientation-matching template slot is closest go first, so
            // they get their best slot before others can take it.
            ArrayList<PhotoSlot> fromSlots = sortRemoveSlots(slots, toSlots);
            for (PhotoSlot fromSlot : fromSlots) {
                float distance = Float.MAX_VALUE;
                PhotoSlot toSlot = null;
                // The nearest slot is searched among all remaining template slots, not only those
                // with the same orientation.
                for (PhotoSlot slot : toSlots) {
                    float dis = fromSlot.distanceToAnotherSlot(slot);
                    if (dis < distance) {
                        distance =  dis;
                        toSlot = slot;
                    }
                }

                result.addSlotRelation(new SlotRelation(fromSlot, toSlot, distance));
                // Each template slot can be used once. If the template runs out of slots, later
                // old slots get a null slot and a distance of Float.MAX_VALUE.
                toSlots.remove(toSlot);
            }

        }
        return result;
    }

    /**
     * This builds factorial(slotCount) permutations. Each pair code appears with distinct from and
     * to digits because canAddSlot rejects reused rows and columns. hasEnoughCombinations backs
     * off a pick once enough earlier permutations already contain it. Example: for 2 slots it yields
     * [0,11] and [1,10].
     */
    private ArrayList<ArrayList<Integer>> buildSlotCombinations(int slotCount) {
        // Every from/to index pair as a two-digit code. Decoding with /10 and %10 holds only while
        // slotCount is at most 10.
        ArrayList<Integer> origins = new ArrayList<>();

        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < slotCount; j++) {
                origins.add(i * 10 + j);
            }
        }
        // Also bounds the size, since factorial overflows int above 12.
        int combinationCount = factorial(slotCount);
        ArrayList<ArrayList<Integer>> slotCombinations = new ArrayList<>();
        ArrayList<Integer> combination;
        // Each pass builds one permutation, greedily filling free rows and columns in code order
        // while skipping partial picks already used up by earlier permutations.
        for (int i = 0; i < combinationCount; i++) {
            combination = new ArrayList<>();
            for (int index = 0; index < slotCount; index++) {
                for (int j : origins) {
                    // The scan over all codes runs slotCount times; later passes only retry codes
                    // that are still compatible with the picks kept so far.
                    if (canAddSlot(combination, j)) {
                        combination.add(j);
                        if (hasEnoughCombinations(slotCombinations, combination)) {
                            // The pick j is taken back out by value.
                            combination.remove(Integer.valueOf(j));
                        }
                    }
                }
            }
            slotCombinations.add(combination);
        }

        return slotCombinations;
    }

    /**
     * True when enough stored permutations already contain every pick in the partial combination,
     * so that extending it could only repeat one of them.
     */
    private boolean hasEnoughCombinations(ArrayList<ArrayList<Integer>> combinations, ArrayList<Integer> combination) {
        if (combinations.size() == 0) {
            return false;
        }
        // The full length is taken from the first stored permutation, and the empty case returned
        // above covers the first build.
        int slotCount = combinations.get(0).size();
        int count = 0;
        for (ArrayList<Integer> com : combinations) {
            // containsAll ignores order, so this counts earlier permutations that include all
            // current picks. Example: for 3 slots and picks [0], the limit is 2! = 2, so once two
            // stored permutations map 0 to 0 that pick is refused.
            if (com.containsAll(combination)) {
                count++;
            }
        }

        // factorial(0) returns 0 here, not 1. So once a combination is full, any one earlier
        // permutation containing it is enough.
        return count >= factorial(slotCount - combination.size()) && count > 0 ? true : false;
    }

    /**
     * Rejects a code whose row (from index) or column (to index) is already taken. Example: with
     * [0] chosen, both 1 (row 0) and 10 (column 0) are rejected.
     */
    private boolean canAddSlot(ArrayList<Integer> compos, int i) {
        int fEle = i / 10;
        int sEle = i % 10;
        for (int com : compos) {
            if (com / 10 == fEle || com % 10 == sEle) {
                return false;
            }
        }

        return true;
    }

    /**
     * Recursive n*(n-1)*...*1. Inputs of 0 or below give 0, and the int result overflows above 12.
     */
    private int factorial(int number)
    {
        if (number <= 0) {
            return 0;
        } else if (number == 1) {
            return 1;
        } else {
            return number * factorial(number - 1);
        }
    }

    /**
     * Uses the slotName and matchResult left by getTemplateResult_removeSlotWithSlotName and moves
     * photos without changing the page's template. It does nothing when no remove match has been
     * computed on this instance.
     */
    public void applyMatchResultForRemove() {
        if (basePage == null) {
            return;
        }

        ArrayList<PhotoSlot> orgSlots = new ArrayList<>();
        if (basePage.getPhotoSlotList() != null && !basePage.getPhotoSlotList().isEmpty()) {
            for (PhotoSlot slot : basePage.getPhotoSlotList()) {
                // The photo in the removed slot is dropped from the page, and its slot is left out
                // of the list of slots to remap.
                if (slotName.equalsIgnoreCase(slot.name)) {
                    basePage.removePhoto(basePage.getPhoto(slotName));
                } else {
                    // The slots are copied, so their names stay as they were before any photo is
                    // moved.
                    orgSlots.add(new PhotoSlot(slot));
                }
            }
        }


        // All photos are looked up by their old slot names before any of them is moved to a new
        // name, so the lookups see only the old assignment.
        ArrayList<WDPhoto> orgPhotos = new ArrayList<>();
        for (PhotoSlot slot : orgSlots) {
            orgPhotos.add(basePage.getPhoto(slot.name));
        }
        for (int i = 0; i < orgSlots.size(); i++) {
            PhotoSlot slot = orgSlots.get(i);
            WDPhoto wdPhoto = orgPhotos.get(i);
            // Gives null when the result has no relation for this slot name.
            String orgSlotName = matchResult.slotNameForRemove(slot.name);
            if (wdPhoto != null) {
                wdPhoto.setSlotIndex(orgSlotName);
            }
        }
    }

    /**
     * Scores every candidate layout for the merged photos and keeps the lowest norm. Unlike the
     * remove path, an empty candidate list gives null.
     */
    private TemplateMatchResult matchMergeTemplate() {
        ArrayList<LayoutTemplate> layoutTemplates = findCandidateLayouts();

        ArrayList<TemplateMatchResult> tempateMatches = new ArrayList<>();
        for (LayoutTemplate layoutTemplate : layoutTemplates) {
            TemplateMatchResult match = buildMergeResult(layoutTemplate);
            tempateMatches.add(match);
        }
        Collections.sort(tempateMatches, new Comparator<TemplateMatchResult>() {
            @Override
            public int compare(TemplateMatchResult o1, TemplateMatchResult o2) {
                if (o1.norm() - o2.norm() < 0) {
                    return -1;
                } else if (o1.norm() - o2.norm() > 0) {
                    return 1;
                }
                return 0;
            }
        });
        if (tempateMatches.size() > 0) {
            matchResult = tempateMatches.get(0);
            return matchResult;
        }
        return null;
    }

    /**
     * Removes photos that appear on both pages, then returns tagged copies of the photos left on
     * each page.
     */
    private ArrayList<WDPhoto> buildMergePhotos() {
        ArrayList<WDPhoto> photosFromPage = (ArrayList<WDPhoto>)sourcePage.getAllPhotos();
        ArrayList<WDPhoto> photosToPage =  (ArrayList<WDPhoto>)targetPage.getAllPhotos();
        //  保存一个数据备份 防止修改源数据 防止后面合并时数据被自身修改
        ArrayList<WDPhoto> dfPhotos = new ArrayList<>(); //source
        for (WDPhoto photo : photosFromPage) {
            dfPhotos.add(photo.copy());
        }
        ArrayList<WDPhoto> dtPhotos = new ArrayList<>(); //target
        for (WDPhoto photo : photosToPage) {
            dtPhotos.add(photo.copy());
        }

        // Photos on the two pages are matched by item ID ignoring case, and each matching pair
        // keeps only one copy across the pages.
        for (WDPhoto photo1 : dfPhotos) {
            for (WDPhoto photo2 : dtPhotos) {
                if (photo1.getItemID().equalsIgnoreCase(photo2.getItemID())) {
                    PhotoEditHelperBase.ImageMeta imageMeta1 = photo1.getEditInfo();
                    PhotoEditHelperBase.ImageMeta imageMeta2 = photo2.getEditInfo();
                    boolean db1 = photo1.getSelectedPhoto() != null && photo1.getSelectedPhoto().hasEyePosition() ? true : false;
                    boolean db2 = photo2.getSelectedPhoto() != null && photo2.getSelectedPhoto().hasEyePosition() ? true : false;
                    boolean df = imageMeta1 != null && !imageMeta1.isDefaultValue(db1) ? true : false;
                    boolean dt = imageMeta2 != null && !imageMeta2.isDefaultValue(db2) ? true : false;

                    // Exactly one side has non-default edits, and the unedited copy is dropped.
                    // When neither or both are edited, the following else drops the target's copy
                    // and the source's copy stays.
                    if ((df || dt) && (!df || !dt)) {
                        if (!df) {
                            sourcePage.removePhoto(photo1.getItemID());
                        } else if (!dt) {
                            targetPage.removePhoto(photo2.getItemID());
                        }
                    } else {
                        targetPage.removePhoto(photo2.getItemID());
                    }
                }
            }
        }

        // Photos are read again from the pages after the deletions, source first, then target, and
        // copied so that the tags do not touch the page photos.
        ArrayList<WDPhoto> photos = new ArrayList<>();
        for (WDPhoto photo : sourcePage.getAllPhotos()) {
            WDPhoto photo1 = photo.copy();
            photo1.slotRelation = WDSlotRelationFromTypeMergeFrom;
            photos.add(photo1);
        }
        for (WDPhoto photo : targetPage.getAllPhotos()) {
            WDPhoto photo1 = photo.copy();
            photo1.slotRelation = WDSlotRelationFromTypeMergeTo;
            photos.add(photo1);
        }
        this.mergePhotos = photos;

        return photos;
    }

    /**
     * Each merge photo's slot is looked up by name on the page it came from. A photo tagged
     * Default would get no MergeSlot.
     */
    private void buildMergeSlots() {
        ArrayList<MergeSlot> mergeSlots = new ArrayList<>();
        for (WDPhoto photo : mergePhotos) {
            SlotRelationType relationType = photo.slotRelation;
            String slotName = photo.getSlotName();
            MergeSlot mergeSlot = null;
            if (relationType == WDSlotRelationFromTypeMergeFrom) {
                mergeSlot = new MergeSlot();
                mergeSlot.slot = sourcePage.getPhotoSlot(slotName);
                mergeSlot.relationType = relationType;
            } else if (relationType == WDSlotRelationFromTypeMergeTo) {
                mergeSlot = new MergeSlot();
                mergeSlot.slot = targetPage.getPhotoSlot(slotName);
                mergeSlot.relationType = relationType;
            }
            if (mergeSlot != null) {
                mergeSlots.add(mergeSlot);
            }
        }

        this.mergeSlots = mergeSlots;
    }

    /**
     * Templates with as many slots as there are merge photos, kept only when they have enough
     * landscape and portrait slots for the photos.
     */
    private ArrayList<LayoutTemplate> findCandidateLayouts() {
        ArrayList<LayoutTemplate> layouts = new ArrayList<LayoutTemplate>();
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        boolean square = photoBook == null ? false : photoBook.isSquare();
        int slotCount = mergePhotos.size();
        // The query uses the target page's layout and layout type, because the merged photos end
        // up on that page.
        ArrayList<LayoutTemplate> layoutTemplates = LayoutTemplateManager.getInstance().getNormalLayoutTemplatesBy(square ? 1 : 0, slotCount, targetPage.getLayout(), targetPage.getLayoutTemplate().getLayoutType());

        int widths = 0;
        int heights = 0;

        for (WDPhoto photo : mergePhotos) {
            SlotRelationType relationType = photo.slotRelation;
            WDPage page = null;
            if (relationType == WDSlotRelationFromTypeMergeFrom) {
                page = sourcePage;
            } else if (relationType == WDSlotRelationFromTypeMergeTo) {
                page = targetPage;
            }

            SizeF size = getPhotoSize(photo, page);
            // Photos whose pixel size is unknown are left out of the orientation count.
            if (size.getWidth() <= 0 || size.getHeight() <= 0) {
                continue;
            }

            // A square photo counts as landscape, and the slot test below uses the same rule.
            if (size.width >= size.height) {
                widths++;
            } else {
                heights++;
            }
        }

        for (LayoutTemplate layoutTemplate : layoutTemplates) {
            ArrayList<PhotoSlot> slots = layoutTemplate.getLayoutTemplatePhotoSlots(targetPage.getLayout());
            int w = 0, h = 0;
            if (slots != null) {
                for (PhotoSlot slot : slots) {
                    if (slot.width >= slot.height) {
                        w++;
                    } else {
                        h++;
                    }
                }
            }

            // Example: two landscape photos and one portrait photo reject a template with one
            // landscape slot and two portrait slots.
            if (w >= widths && h >= heights) {
                layouts.add(layoutTemplate);
            }
        }

        // When no template has enough slots of each orientation, every template is returned.
        return layouts.size() > 0 ? layouts : layoutTemplates;
    }

    /**
     * Detects a merge in which every remaining photo carries the same tag. This needs at least two
     * photos; one photo or mixed tags give false.
     */
    private boolean applyUniformMerge() {
        boolean duplication = false;
        SlotRelationType preRelationType = WDSlotRelationFromTypeDefault;
        // preRelationType records the first tag, and any later different tag clears the flag and
        // stops the scan.
        for (WDPhoto photo : mergePhotos) {
            SlotRelationType t = photo.slotRelation;
            if (preRelationType == WDSlotRelationFromTypeDefault) {
                preRelationType = t;
            } else if (preRelationType == t) {
                duplication = true;
            } else {
                duplication = false;
                break;
            }
        }

        // Returning true tells the caller to skip template matching. When every photo is tagged
        // MergeTo the target page stays as it is.
        if (duplication) {
            if (preRelationType == WDSlotRelationFromTypeMergeFrom) {
                // The target takes the source's template, so the source photos fit their original
                // slots.
                targetPage.setLayoutTemplate(sourcePage.getLayoutTemplate());
                targetPage.resetAdjustSlots();
                targetPage.clearPhotos();
                for (WDPhoto photo : mergePhotos) {
                    WDPhoto photoT = photo.copy();
                    // Each copy keeps the slot name it had on the source page, which is valid
                    // under the copied template.
                    photoT.setSlotIndex(photo.getSlotName());
                    targetPage.addPhoto(photoT);
                }
            } else if (preRelationType == WDSlotRelationFromTypeMergeTo) {
            }
        }

        return duplication;
    }

    /**
     * Pixel size of the photo's selected image, with width and height swapped when it is turned a
     * quarter turn. Example: 4000x3000 rotated by π/2 gives 3000x4000.
     */
    private SizeF getPhotoSize(WDPhoto photo, WDPage page) {
        int w = 0, h = 0;
        // A missing selected image or a null photo throws here and is caught, so the size stays
        // 0x0 and means unknown.
        try {
            w = photo.getSelectedPhoto().getImageWidth();
            h = photo.getSelectedPhoto().getImageHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        float width = -1, height = -1;
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }

        boolean rotate = false;
        if (photo != null) {
            PhotoEditHelperBase.ImageMeta meta = photo.getEditInfo();
            if (meta != null) {
                double r = meta.rotate;
                // Rotations within 0.01 radians of π/2 or 3π/2 swap the sides, and any other angle
                // keeps them.
                rotate = (Math.abs(r - Math.PI / 2) < 0.01f) || (Math.abs(r - Math.PI / 2 * 3) < 0.01f);
            }
        }

        SizeF ret;
        if (width != -1 && height != -1) {
            if (rotate) {
                ret = new SizeF(height, width);
            } else {
                ret = new SizeF(width, height);
            }
        } else {
            ret = new SizeF(0, 0);
        }

        return ret;
    }

    /**
     * Uses the matchResult chosen by matchMergeTemplate. The target page is reset to the chosen
     * template, and every merge photo is placed in its mapped slot.
     */
    public void applyMatchResultForMerge() {
        targetPage.setLayoutTemplate(matchResult.layoutTemplate);
        targetPage.resetAdjustSlots();
        targetPage.clearPhotos();
        ArrayList<WDPhoto> photos = new ArrayList<>();
        for (WDPhoto photo : mergePhotos) {
            String orgSlotName = photo.getSlotName();
            SlotRelationType relationType = photo.slotRelation;
            // The lookup needs the photo's relation type before it is reset on the next line.
            String slotName = matchResult.slotNameRelateSlotName(orgSlotName, relationType);
            // 置为默认关系 (target)
            photo.slotRelation = WDSlotRelationFromTypeDefault;
            WDPhoto photoT = photo.copy();
            photoT.setSlotIndex(slotName);
            photos.add(photoT);
        }

        for (WDPhoto photo : photos) {
            photo.setUseFaceInfo(true);
            // Edit info is initialised against the selected image's pixel size only when a
            // selected image exists; photos without one are still added.
            if (photo.getSelectedPhoto() != null) {
                targetPage.initEditInfo_IgnoreOffset(photo.slotName, photo,
                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto() == null ? "" : photo.getSelectedPhoto().getItemID(),
                                photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()), true, false);
            }
            targetPage.addPhoto(photo);
        }
    }

    //模板匹配逻辑
    private TemplateMatchResult buildMergeResult(LayoutTemplate layoutTemplate) {
        // Wraps every slot of the source and target pages with its side, so that each merge slot
        // below can be classified with isEqual.
        ArrayList<MergeSlot> fromSlotsT = new ArrayList<>();
        ArrayList<PhotoSlot> slots = sourcePage.getPhotoSlotList();
        if (slots != null) {
            for (PhotoSlot slot : slots) {
                MergeSlot mergeSlot = new MergeSlot();
                mergeSlot.slot = slot;
                mergeSlot.relationType = WDSlotRelationFromTypeMergeFrom;

                fromSlotsT.add(mergeSlot);
            }
        }
        ArrayList<MergeSlot> toSlotsT = new ArrayList<>();
        slots = targetPage.getPhotoSlotList();
        if (slots != null) {
            for (PhotoSlot slot : slots) {
                MergeSlot mergeSlot = new MergeSlot();
                mergeSlot.slot = slot;
                mergeSlot.relationType = WDSlotRelationFromTypeMergeTo;

                toSlotsT.add(mergeSlot);
            }
        }

        TemplateMatchResult result = new TemplateMatchResult();
        result.mode = WDTemplateMatchModeMerge;
        result.layoutTemplate = layoutTemplate;
        result.fromSlots = sourcePage.getPhotoSlotList();
        result.toSlots = targetPage.getPhotoSlotList();

        // Works on a shallow copy, so taking slots away below leaves the template's list
        // untouched.
        ArrayList<PhotoSlot> toSlots = (ArrayList<PhotoSlot>)layoutTemplate.getLayoutTemplatePhotoSlots(targetPage.getLayout()).clone();
        // Merge slots whose nearest orientation-matching template slot is closest are placed
        // first.
        ArrayList<MergeSlot> mergeSlotsT = sortMergeSlots(mergeSlots, toSlots);
        for (MergeSlot slot : mergeSlotsT) {
            PhotoSlot toSlot = null;

            SlotRelationType relationType = WDSlotRelationFromTypeDefault;
            // A merge slot that matches no wrapped page slot keeps the Default type.
            for (MergeSlot t : fromSlotsT) {
                if (t.isEqual(slot)) {
                    relationType = WDSlotRelationFromTypeMergeFrom;
                    break;
                }
            }
            if (relationType == WDSlotRelationFromTypeDefault) {
                for (MergeSlot t : toSlotsT) {
                    if (t.isEqual(slot)) {
                        relationType = WDSlotRelationFromTypeMergeTo;
                        break;
                    }
                }
            }

            float distance = Float.MAX_VALUE;
            // Only template slots whose orientation matches the slot's photo are considered,
            // unless none match.
            ArrayList<PhotoSlot> slotCandidates = getCandidateSlots(toSlots, slot.slot);
            for (PhotoSlot slot2 : slotCandidates) {
                float dis = slot.slot.distanceToAnotherSlot(slot2);
                // A strict comparison keeps the earliest candidate on ties. With no candidates
                // left, toSlot stays null and the distance stays at Float.MAX_VALUE.
                if (dis < distance) {
                    toSlot = slot2;
                    distance = dis;
                }
            }

            result.addSlotRelation(new SlotRelation(slot.slot, toSlot, distance, relationType));
            // The chosen template slot is removed so that no other merge slot can take it.
            toSlots.remove(toSlot);
        }

        return result;
    }

    /**
     * Returns a sorted copy, so the caller's mergeSlots list keeps its order. The nearest
     * candidate distances are recomputed on every comparison.
     */
    private ArrayList<MergeSlot> sortMergeSlots(ArrayList<MergeSlot> slots, ArrayList<PhotoSlot> toSlots) {
        ArrayList<MergeSlot> mergeSlots = new ArrayList<>();
        mergeSlots.addAll(slots);
        Collections.sort(mergeSlots, new Comparator<MergeSlot>() {
            @Override
            public int compare(MergeSlot o1, MergeSlot o2) {
                ArrayList<PhotoSlot> candidates = getCandidateSlots(toSlots, o1.slot);
                ArrayList<PhotoSlot> candidates2 = getCandidateSlots(toSlots, o2.slot);

                float o1D = Float.MAX_VALUE;
                float o2D = Float.MAX_VALUE;
                // A merge slot with a null slot keeps Float.MAX_VALUE and so sorts after the
                // others.
                if (o1.slot != null) {
                    for (PhotoSlot slot : candidates) {
                        float distance = o1.slot.distanceToAnotherSlot(slot);
                        if (distance < o1D) {
                            o1D = distance;
                        }
                    }
                }

                if (o2.slot != null) {
                    for (PhotoSlot slot : candidates2) {
                        float distance = o2.slot.distanceToAnotherSlot(slot);
                        if (distance < o2D) {
                            o2D = distance;
                        }
                    }
                }

                // Slots at equal distance compare as 0, and Collections.sort is stable, so they
                // keep their input order.
                if (o1D == o2D) {
                    return 0;
                } else if (o1D < o2D) {
                    return -1;
                }

                return 1;
            }
        });

        return mergeSlots;
    }

    /**
     * Remove-mode counterpart of sortMergeSlots: a sorted copy of the old slots, nearest
     * orientation-matching template slot first.
     */
    private ArrayList<PhotoSlot> sortRemoveSlots(ArrayList<PhotoSlot> fromSlots, ArrayList<PhotoSlot> toSlots) {
        ArrayList<PhotoSlot> destSlots = new ArrayList<>();
        destSlots.addAll(fromSlots);
        Collections.sort(destSlots, new Comparator<PhotoSlot>() {
            @Override
            public int compare(PhotoSlot o1, PhotoSlot o2) {
                ArrayList<PhotoSlot> candidates = getCandidateSlots(toSlots, o1);
                ArrayList<PhotoSlot> candidates2 = getCandidateSlots(toSlots, o2);
                float o1D = Float.MAX_VALUE;
                float o2D = Float.MAX_VALUE;
                for (PhotoSlot slot : candidates) {
                    float distance = o1.distanceToAnotherSlot(slot);
                    if (distance < o1D) {
                        o1D = distance;
                    }
                }

                for (PhotoSlot slot : candidates2) {
                    float distance = o2.distanceToAnotherSlot(slot);
                    if (distance < o2D) {
                        o2D = distance;
                    }
                }

                if (o1D == o2D) {
                    return 0;
                } else if (o1D < o2D) {
                    return -1;
                }

                return 1;
            }
        });

        return destSlots;
    }

    /**
     * Finds the page that holds the slot, with the source checked first, and filters the given
     * slots by the orientation of that page's photo in it.
     */
    private ArrayList<PhotoSlot> getCandidateSlots(ArrayList<PhotoSlot> slots, PhotoSlot slot) {
        ArrayList<PhotoSlot> oSlotsA = sourcePage.getPhotoSlotList();
        ArrayList<PhotoSlot> oSlotsT = targetPage.getPhotoSlotList();
        WDPage owner = null;
        // contains relies on PhotoSlot equals. A slot found on neither page keeps the 0x0 size,
        // and every slot is then a candidate.
        if (oSlotsA != null && oSlotsA.contains(slot)) {
            owner = sourcePage;
        } else if (oSlotsT != null && oSlotsT.contains(slot)) {
            owner = targetPage;
        }
        SizeF size = new SizeF(0,0);
        if (owner != null) {
            WDPhoto photo = owner.getPhoto(slot.name);
            size = getPhotoSize(photo, owner);
        }
        return filterByOrientation(slots, size);
    }

    /**
     * Keeps the slots whose orientation matches the photo's size, where width greater than or
     * equal to height counts as landscape for both.
     */
    private ArrayList<PhotoSlot> filterByOrientation(ArrayList<PhotoSlot> slots, SizeF size) {
        ArrayList<PhotoSlot> candidates = new ArrayList<>();
        // A 0x0 size means unknown, and the input list itself is returned, not a copy.
        if (size.getWidth() <= 0 && size.getHeight() <= 0) {
            return slots;
        }

        for (PhotoSlot slot : slots) {
            if (size.getWidth() >= size.getHeight() && slot.width >= slot.height) {
                candidates.add(slot);
            } else if (size.getWidth() < size.getHeight() && slot.width < slot.height) {
                candidates.add(slot);
            }
        }

        // When no slot matches the photo's orientation, the whole input list is used.
        return candidates.size() > 0 ? candidates : slots;
    }

    /**
     * Selects which formulas a TemplateMatchResult uses in its scores.
     */
    public enum TemplateMatchMode {
        WDTemplateMatchModeMerge,
        WDTemplateMatchModeRemove,
    }

    /**
     * Default marks remove-mode pairings. applyUniformMerge also uses it as "no tag seen yet", and
     * applyMatchResultForMerge resets placed photos to it.
     */
    public enum SlotRelationType {
        WDSlotRelationFromTypeDefault,
        WDSlotRelationFromTypeMergeFrom, //与源页面发生关系
        WDSlotRelationFromTypeMergeTo, //与目标页面发生关系
    }
}
