package br.com.meldaria.msd.model.util;

import java.sql.Timestamp;

/**
 * Scheduler clock: a tick counter plus the factor that converts ticks to milliseconds for the
 * current interval.
 */
public class ClockState {

	private int clock = 0;
	private int intervaloAgendador;
	private boolean conhecePeriodoSchedule;
	private double ciclosClockDia;
	private double fatorConversaoClockMs;
	private Timestamp clockTimestamp = new Timestamp(
			System.currentTimeMillis());

	/**
	 * Inicializa no neutro, ou seja, 48 ciclos ao dia, com clock zerado.
	 */
	public ClockState() {
		this.intervaloAgendador = 1;
		this.ciclosClockDia = 48.0;
		// 86,400,000 ms a day / 48 cycles = 1,800,000 ms per tick.
		this.fatorConversaoClockMs = (24.0 * 60 * 60 * 1000 / this.ciclosClockDia);
		this.conhecePeriodoSchedule = false;
	}

	public int getClock() {
		return this.clock;
	}

	public Timestamp getClockTimestamp() {
		return this.clockTimestamp;
	}

	public void setClock(int clock) {
		this.clock = clock;
	}

	/**
	 * This overload sets only the timestamp. The tick counter is left unchanged.
	 */
	public void setClock(Timestamp clock) {
		this.clockTimestamp = clock;
	}

	public void incrementaClock() {
		this.clock++;
	}

	/**
	 * 
	 * @return Período, em minutos, do agendador de filas MSD
	 */
	public int getIntervaloAgendador() {
		return this.intervaloAgendador;
	}

	/**
	 * Define o intervalo, em minutos, que o agendador de filas MSD está sendo executado
	 * 
	 * @param intervalo int
	 */
	public void setIntervaloAgendador(int intervalo) {
		this.intervaloAgendador = intervalo;
		// This is integer division. An interval of 7 gives 1440/7 = 205 cycles, so the factor is
		// 86,400,000/205 ≈ 421,463 ms. An interval of 0 throws ArithmeticException. Intervals
		// above 1440 give 0 cycles and an infinite factor.
		this.ciclosClockDia = (24 * 60 / intervalo);
		this.fatorConversaoClockMs = (24.0 * 60 * 60 * 1000 / this.ciclosClockDia);
		this.conhecePeriodoSchedule = true;
	}

	public void setConhecePeriodoSchedule(boolean conhecePeriodoSchedule) {
		this.conhecePeriodoSchedule = conhecePeriodoSchedule;
	}

	/**
	 * 
	 * @return True se o período do agendador Mutex já foi definido
	 */
	public boolean getConhecePeriodoSchedule() {
		return this.conhecePeriodoSchedule;
	}

	/**
	 * 
	 * @return Ciclos de clock (clocks/dia)
	 */
	public double getCiclosClockDia() {
		return this.ciclosClockDia;
	}

	/**
	 * 
	 * @return Fator de conversão de clock para milisegundos
	 */
	public double getFatorConversaoClockMs() {
		return this.fatorConversaoClockMs;
	}
}
