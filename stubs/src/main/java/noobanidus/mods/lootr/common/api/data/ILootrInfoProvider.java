// Stand-in for Lootr's ILootrInfoProvider: a container (block or cart) that has Lootr info.
package noobanidus.mods.lootr.common.api.data;

public interface ILootrInfoProvider extends ILootrInfo {
}
