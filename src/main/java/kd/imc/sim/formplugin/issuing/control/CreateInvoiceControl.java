package kd.imc.sim.formplugin.issuing.control;

public class CreateInvoiceControl {
}
