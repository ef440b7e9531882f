// Stands in for Aurora's Lanterns' CeilingChandelierBlock: the chandelier that hangs from a ceiling.
package dev.lambdaurora.auroraslanterns.block.chandelier;

public class CeilingChandelierBlock extends AbstractChandelierBlock {
    public CeilingChandelierBlock(Properties properties) {
        super(properties);
    }
}
